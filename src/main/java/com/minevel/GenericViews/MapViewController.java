/*
 * Shows a configurable map of pins and the user's location. It draws with a Google Maps MapView
 * when Google Play services is available and otherwise with a Bing Maps web view. initializeChild
 * picks the backend and builds the view, and configureChild sets up an optional position picker
 * bound to a GID key and the start-up location behaviour. initializeCoordArrayTask parses each
 * element's "l" coordinates into coordArray, whose indexes line up with elements so marker taps
 * and info windows can find their element. Fixes flow through UpdateGPSPin and the sloc/track
 * flags, picked positions and search text are geocoded over HTTP in AsyncTasks, and
 * onPause/onResume tear down and rebuild the Google map while keeping its camera.
 */
package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Views.HudManager;
import com.minevel.Views.SearchDialog;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bingmaps.sdk.BingMapsView;
import org.bingmaps.sdk.Coordinate;
import org.bingmaps.sdk.EntityLayer;
import org.bingmaps.sdk.MapLoadedListener;
import org.bingmaps.sdk.Pushpin;
import org.bingmaps.sdk.PushpinOptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * googleMapsAvailable, set in initializeChild, decides whether mapView/googleMap or bingMapsView
 * is built, and nearly every method below branches on it.
 */
public class MapViewController extends GenericViewController {
    /**
     * Draggable marker used as the position picker when a gid is set; it exists only on the Google
     * path, and its snippet shows the reverse-geocoded address.
     */
    private Marker dragPin;
    private MapView mapView;

    private GoogleMap googleMap;

    private BingMapsView bingMapsView;

    /**
     * Bing-only label shown under the fixed picker pin; it holds the reverse-geocoded address and
     * stays hidden until the first result arrives.
     */
    private TextViewCustomFont locationAddress;

    /**
     * Camera saved by onPause before the Google map is destroyed; onResume treats a non-null value
     * as the sign that a rebuild is due and clears it afterwards.
     */
    private CameraPosition lastPosition = null;

    /**
     * Bing layers: gps holds the single user-location dot, pins holds one pushpin per element.
     */
    private EntityLayer gpsLayer, pinLayer;
    /**
     * Scratch coordinate shared by initializeCoordArray and initializeCoordArrayTask; after the
     * task it holds the initial camera target from "il", or (0,0).
     */
    private LatLng geoPoint;

    /**
     * Used on Bing for location updates with criteria; on Google it is only borrowed inside
     * centerMapOnLastKnownPosition.
     */
    private LocationManager locationManager;
    private Criteria criteria;
    private LocationListener locationListener;
    /**
     * Most recent fix passed to UpdateGPSPin, reused by center and by the start-up centring in
     * configureChild; null until a fix arrives.
     */
    private Location gpsCoordinates = null;

    /**
     * One LatLng per element at the same index, (0,0) where the element has no usable "l"; null
     * until initializeCoordArray runs, and indexOf on it maps a marker back to its element.
     */
    private ArrayList<LatLng> coordArray;

    // Map span in degrees, used to compute the zoom level
    private double span = 0.05;
    /**
     * True when config "fit" is "yes"; set in initializeCoordArrayTask and read by sloc to choose
     * between fitting and centring on the first fix.
     */
    private boolean isFitEnabled = false;

    /**
     * doSlocWithFit and doSlocWithCenter are one-shot requests cleared by the fix that handles
     * them, doTracking recentres on every fix, and doSloc and doTracking record whether sloc or
     * track is switched on.
     */
    private boolean doSlocWithFit = false, doSlocWithCenter = false, doTracking = false, doSloc = false;
    /**
     * Running bounding box for fitElementsOnMap; it starts at the widest possible values and is
     * not reset between calls, so each fit also covers every point seen by earlier fits.
     */
    private double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;

    /**
     * Set to true only in initializeChild when Google Play services reports SUCCESS; nothing sets
     * it back to false.
     */
    private boolean googleMapsAvailable = false;

    /**
     * Target of the position picker: gid and key address the stored "lat,lon" value, and key +
     * "_geoencoded" receives its text form. A null gid means there is no picker.
     */
    private String gid, key;
    /**
     * Address format for reverse-geocoded results in locAddressSearchTask: 1 full address, 2
     * locality and country, 3 country only, 4 the stored coordinates; other values store nothing.
     */
    private int mec;
    /**
     * Stored "lat,lon" for gid/key read at construction, "" when none; configureChild uses it to
     * place the picker.
     */
    private String default_value;

    /**
     * Google markers currently on the map, keyed by the position each marker reports;
     * showVisiblePins adds and removes entries as the viewport changes.
     */
    private HashMap<LatLng, Marker> visibleMarkers;

    public MapViewController(Context context) {
        super(context);
    }

    public MapViewController(MainActivity mainAct) {
        super(mainAct);
    }

    public MapViewController(MainActivity mainAct, Intent paramsIntent) {
        super(mainAct, paramsIntent);
        visibleMarkers = new HashMap<LatLng, Marker>();
    }

    /**
     * Builds a position picker: key and mec come from the element, mec defaulting to 1, and
     * default_value from the GID store, all read before configureChild uses them.
     */
    public MapViewController(MainActivity mainAct, String gid, HashMap<String, Object> element) {
        super(mainAct);
        this.gid = gid;

        this.key = GenericViewController.getVarValueString(element, element, "key", null);
        this.mec = GenericViewController.getVarValueInteger(element, element, "mec", 1);
        this.default_value = UtilitiesClass.getDataFromGID(gid, key, "");
    }

    @Override
    public View initializeChild() {
        // Only a SUCCESS result selects Google Maps; any other code falls through to the Bing web
        // map below.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity);

        // Check Google Play services availability
        if(errorCode == ConnectionResult.SUCCESS) {
            googleMapsAvailable = true;
        } else if(errorCode != ConnectionResult.SUCCESS && ACoreServices.getFromSharedPreferences("googleMapsCheck", "true").equals("true")) {
            // The repair dialog appears only while the shared preference googleMapsCheck is
            // "true"; pressing Cancel stores "false", so later maps skip the dialog and go
            // straight to Bing.
            AlertDialog errorDialog = (AlertDialog) GooglePlayServicesUtil.getErrorDialog(errorCode, parentActivity, 0);
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            errorDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    ACoreServices.addToSharedPreferences("googleMapsCheck", "false");
                }
            });

            // The message and button views exist only after show(), so the fonts are applied
            // afterwards; button2 is the negative Cancel button set above.
            errorDialog.show();
            ((TextView) errorDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
            ((TextView) errorDialog.findViewById(android.R.id.button2)).setTypeface(UtilitiesClass.fontNamed("default"));
        }

        ViewGroup view = null;

        if(googleMapsAvailable) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(true)
                    .rotateGesturesEnabled(true)
                    .tiltGesturesEnabled(true);

            mapView = new MapView(parentActivity, options);
            // The MapView is driven by hand, so onCreate and onResume are called here and onPause
            // and onDestroy in onPause below.
            mapView.onCreate(null);
            mapView.onResume();

            try {
                // Initializing the maps library readies CameraUpdateFactory and
                // BitmapDescriptorFactory for the calls below; a failure is only logged.
                MapsInitializer.initialize(parentActivity);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            googleMap = mapView.getMap();
            googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

            // Config ze set to "no" turns off both the zoom buttons and pinch zoom; for se, any
            // value other than "yes" turns scrolling off.
            if(GenericViewController.getVarValueString(configs, configs, "ze", "yes").equals("no")) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
            }
            googleMap.getUiSettings().setScrollGesturesEnabled(GenericViewController.getVarValueString(configs, configs, "se", "yes").equals("yes"));

            // The listener is attached only when there are elements; the visibleMarkers check
            // keeps markers such as the drag pin from firing actions, and indexOf finds the
            // element whose coordinate equals the marker position.
            if(elements != null && elements.size() > 0) {
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    public void onInfoWindowClick(Marker marker) {
                        if(visibleMarkers.containsValue(marker)) {
                            ActionManager action = new ActionManager();
                            action.performAction(action.actionFromDictionary(elements.get(coordArray.indexOf(marker.getPosition()))), MapViewController.this);
                        }
                    }
                });
            }

            // Config mt: 0 normal, 1 satellite, 2 hybrid (the default); other values leave the map
            // type unchanged.
            switch(GenericViewController.getVarValueInteger(configs, configs, "mt", 2)) {
                case 0:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
            }

            // Markers are added lazily: each camera move calls showVisiblePins, which adds markers
            // entering the view and removes those leaving it.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                public void onCameraChange(CameraPosition position) {
                    showVisiblePins();
                }
            });
            // Registers the location callback now; fixes arrive only once sloc or track turns on
            // the my-location layer.
            setupTrackLocation();

            view = mapView;
        } else {
            bingMapsView = new BingMapsView(parentActivity);
            // A URL starting with minevel-act is treated as a pin tap whose host is the element
            // index; for example host 3 sets selectedItem to 3 and runs the action of
            // elements.get(3). Other URLs load in the same view, and returning true stops any
            // further handling.
            bingMapsView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("minevel-act")) {
                        Uri myUri = Uri.parse(url);

                        selectedItem = Integer.parseInt(myUri.getHost());
                        ActionManager action = new ActionManager();
                        action.performAction(action.actionFromDictionary(elements.get(Integer.parseInt(myUri.getHost()))), MapViewController.this, genericAction);
                    } else {
                        view.loadUrl(url);
                    }

                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
            });

            try
            {
                AssetManager mg = parentActivity.getAssets();
                InputStream is = mg.open("map.html");
                // available() is taken as the full asset size and the asset is read in one call;
                // any exception while reading or loading only shows a toast.
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                bingMapsView.setMapViewContents(new String(buffer));
                bingMapsView.loadMap(GlobalSettings.mbak, null, 15);
            }
            catch(Exception e)
            {
                Toast.makeText(parentActivity, "Cannot load asset map.html!", Toast.LENGTH_SHORT).show();
            }
            view = bingMapsView;
        }

        return view;
    }


    @Override
    public void configureChild() {
        //Add LayoutParams for this view
        RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These params are kept on childView; onResume copies them onto the rebuilt MapView.
        childView.setLayoutParams(mapViewLayoutParams);

        //If the map is bound to a GID, set up the drag pin
        if(gid != null) {
            if(googleMapsAvailable) {
                dragPin = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .title("Hold and drag to position").draggable(true).icon(BitmapDescriptorFactory.defaultMarker()));

                dragPin.showInfoWindow();

                if(!default_value.equals("")) {
                    // The limit of -1 keeps trailing empty fields, so "45.1,7.6," splits into
                    // three parts and falls back to the last known position; exactly two parts are
                    // needed.
                    String[] coords_split = default_value.split("\\,", -1);

                    if(coords_split.length == 2) {
                        dragPin.setPosition(new LatLng(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1])));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1])), zoomFromSpan(span)));
                    } else {
                        centerMapOnLastKnownPosition(false);
                    }
                } else {
                    centerMapOnLastKnownPosition(false);
                }

                googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    public void onMarkerDragStart(Marker marker) {
                        marker.hideInfoWindow();
                    }

                    public void onMarkerDrag(Marker marker) {
                    }

                    public void onMarkerDragEnd(Marker marker)
                    {
                        // Only the picker's drag end is handled: the new position is stored as
                        // "lat,lon" under gid/key, then reverse-geocoded to fill the snippet and
                        // key_geoencoded.
                        if(marker.equals(dragPin)) {
                            LatLng coords = marker.getPosition();

                            UtilitiesClass.putDataToGID(gid, key, coords.latitude + "," + coords.longitude);

                            new locAddressSearchTask().execute(coords);
                        }
                    }
                });
            } else {
                // On Bing the picked position is the map centre: a red pin image sits centred over
                // the map with the address label below it.
                RelativeLayout rl = new RelativeLayout(parentActivity);
                rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                ImageView image = new ImageView(parentActivity);
                image.setId(R.id.image);
                RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(GenericViewController.getIntegerRatio(20), GenericViewController.getIntegerRatio(20));
                overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                image.setLayoutParams(overlayParams);
                image.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("pinRed.png")));
                rl.addView(image);

                locationAddress = new TextViewCustomFont(parentActivity);
                locationAddress.setPadding(5, 5, 5, 5);
                ShapeDrawable sd = new ShapeDrawable(new RectShape());
                // Semi-transparent black background with rounded corners, the radius scaled
                // through getIntegerRatio.
                sd.getPaint().setColor(0x99000000);
                sd.getPaint().setPathEffect(new CornerPathEffect(GenericViewController.getIntegerRatio(5)));
                locationAddress.setBackgroundDrawable(sd);

                locationAddress.setTextColor(Color.WHITE);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.image);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                locationAddress.setLayoutParams(layoutParams);
                locationAddress.setGravity(Gravity.CENTER);
                locationAddress.setVisibility(View.GONE);
                rl.addView(locationAddress);

                bingMapsView.addView(rl);

                if(!default_value.equals("")) {
                    // Unlike the Google branch, this split drops trailing empty fields, so
                    // "45.1,7.6," still gives two parts.
                    String[] coords_split = default_value.split(",");

                    if(coords_split.length == 2) {
                        final Coordinate coords = new Coordinate(Double.parseDouble(coords_split[0]), Double.parseDouble(coords_split[1]));
                        // Centring runs 2000 ms later on the view's thread, with the zoom derived
                        // from span, 0.05 degrees unless changed.
                        bingMapsView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run() {
                                bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                            }
                        }, 2000);
                    } else {
                        centerMapOnLastKnownPosition(false);
                    }
                } else {
                    centerMapOnLastKnownPosition(false);
                }
            }
        }

        if(googleMapsAvailable) {
            // Pins are parsed off the UI thread; with no elements and no gid there is nothing to
            // show, hence the toast.
            if(elements != null && elements.size() > 0) {
                new initializeCoordArrayTask().execute();
            } else if(gid == null) {
                Toast.makeText(parentActivity, "Nothing to display!", Toast.LENGTH_SHORT).show();
            }

            // tu "yes" starts tracking and takes priority over ul "yes", which starts a single
            // show-my-location; in both cases the camera first jumps to the last fix or the last
            // known position.
            if(GenericViewController.getVarValueString(configs, configs, "tu", "no").equals("yes")) {
                if(gpsCoordinates != null) {
                    UpdateGPSPin(gpsCoordinates);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span)));
                } else {
                    centerMapOnLastKnownPosition(true);
                }

                track(null);
            } else if(GenericViewController.getVarValueString(configs, configs, "ul", "no").equals("yes")) {
                if(gpsCoordinates != null) {
                    UpdateGPSPin(gpsCoordinates);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span)));
                } else {
                    centerMapOnLastKnownPosition(true);
                }

                sloc(null);
            }
        } else {
            // The Bing path has no built-in location layer, so it takes fixes from
            // LocationManager; the listener mirrors the Google callback in setupTrackLocation,
            // drawing the dot and then fitting, centring once or following.
            locationManager = (LocationManager)parentActivity.getSystemService(Context.LOCATION_SERVICE);

            locationListener = new LocationListener()
            {
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

                public void onLocationChanged(Location location)
                {
                    UpdateGPSPin(location);

                    if(doSlocWithFit) {
                        fitElementsOnMap(location);
                        doSlocWithFit = false;
                    } else if(doSlocWithCenter || doTracking) {
                        // Keeps the current zoom level and only moves the centre.
                        bingMapsView.setCenterAndZoom(new Coordinate(location.getLatitude(), location.getLongitude()), bingMapsView.getZoomLevel());
                        doSlocWithCenter = false;
                    }
                }
            };

            criteria = new Criteria();
            // Config acr, default "0", is mapped to a Criteria accuracy and, through reflection,
            // to vertical and horizontal accuracy; if those setters are missing or fail, only the
            // basic accuracy applies.
            criteria.setAccuracy(UtilitiesClass.getAccuracy(configs.get("acr") != null ? GenericViewController.getString(configs, "acr") : "0"));
            try {
                Criteria.class.getMethod("setVerticalAccuracy", Integer.TYPE).invoke(criteria, UtilitiesClass.getVertHorizAccuracy(configs.get("acr") != null ? GenericViewController.getString(configs, "acr") : "0"));
                Criteria.class.getMethod("setHorizontalAccuracy", Integer.TYPE).invoke(criteria, UtilitiesClass.getVertHorizAccuracy(configs.get("acr") != null ? GenericViewController.getString(configs, "acr") : "0"));
            } catch(Exception ex) {
            }

            // Everything that needs the loaded web map waits for this callback: the gps layer, the
            // style, touch handling, location start-up and pin loading.
            bingMapsView.setMapLoadedListener(new MapLoadedListener()
            {
                public void onAvailableChecked() {
                    gpsLayer = new EntityLayer("gps");
                    gpsLayer.setBingMapsView(bingMapsView);
                    bingMapsView.getLayerManager().addLayer(gpsLayer);

                    // mt 1 or 2 (the default) gives the aerial style, anything else the road
                    // style.
                    if((GenericViewController.getVarValueInteger(configs, configs, "mt", 2) != 2) && (GenericViewController.getVarValueInteger(configs, configs, "mt", 2) != 1)) {
                        bingMapsView.post(new Runnable() {
                            @Override
                            public void run() {
                                bingMapsView.setMapStyle("Microsoft.Maps.MapTypeId.road");
                            }
                        });
                    } else {
                        bingMapsView.post(new Runnable() {
                            @Override
                            public void run() {
                                bingMapsView.setMapStyle("Microsoft.Maps.MapTypeId.aerial");
                            }
                        });
                    }

                    bingMapsView.setOnTouchListener(new View.OnTouchListener() {
                                                        @Override
                                                        public boolean onTouch(View v, MotionEvent event) {
                                                            // Each finger lift stores the current centre as
                                                            // "lat,lon" and reverse-geocodes it, so a pan ends
                                                            // with the picked position updated.
                                                            if((gid != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
                                                                Coordinate coords = bingMapsView.getCenter();

                                                                UtilitiesClass.putDataToGID(gid, key, coords.Latitude + "," + coords.Longitude);

                                                                new locAddressSearchTask().execute(new LatLng(coords.Latitude, coords.Longitude));
                                                            }

                                                            // Consume multi-touch gestures when zooming is disabled
                                                            return GenericViewController.getVarValueString(configs, configs, "ze", "yes").equals("no") && (event.getPointerCount() > 1);
                                                        }
                                                    }

                    );

                    // For se other than "yes" the view's enabled and clickable state is left as it
                    // was.
                    if(GenericViewController.getVarValueString(configs, configs, "se", "yes").equals("yes")) {
                        bingMapsView.setEnabled(true);
                        bingMapsView.setClickable(true);
                    }

                    if(GenericViewController.getVarValueString(configs, configs, "tu", "no").equals("yes")) {
                        if(gpsCoordinates != null) {
                            UpdateGPSPin(gpsCoordinates);

                            bingMapsView.post(new Runnable() {
                                @Override
                                public void run() {
                                    bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span));
                                }
                            });
                        } else {
                            centerMapOnLastKnownPosition(true);
                        }

                        // track and sloc are posted so they run on the view's thread after the
                        // centring posted before them.
                        bingMapsView.post(new Runnable() {
                            @Override
                            public void run() {
                                track(null);
                            }
                        });
                    } else if(GenericViewController.getVarValueString(configs, configs, "ul", "no").equals("yes")) {
                        if(gpsCoordinates != null) {
                            UpdateGPSPin(gpsCoordinates);

                            bingMapsView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), zoomFromSpan(span));
                                }
                            }, 2000);
                        } else {
                            centerMapOnLastKnownPosition(true);
                        }

                        bingMapsView.post(new Runnable() {
                            @Override
                            public void run() {
                                sloc(null);
                            }
                        });
                    }

                    // Pins are loaded only after the map reports availability, since they go into
                    // a Bing entity layer.
                    if(elements != null && elements.size() > 0) {
                        new initializeCoordArrayTask().execute();
                    } else if(gid == null) {
                        Toast.makeText(parentActivity, "Nothing to display!", Toast.LENGTH_SHORT).show();
                        setupTrackLocation();
                    }
                }
            }

            );
        }
    }

    /**
     * Installs the Google my-location callback; each fix updates gpsCoordinates through
     * UpdateGPSPin, then does a one-shot fit, a one-shot centre, or a follow while tracking,
     * keeping the current zoom. Exceptions from the map are swallowed.
     */
    public void setupTrackLocation() {
        try {
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                public void onMyLocationChange(Location location) {
                    UpdateGPSPin(location);

                    // Fit wins over centre; each one-shot flag is cleared after use, while
                    // doTracking keeps the camera following until track is switched off.
                    if(doSlocWithFit) {
                        fitElementsOnMap(location);
                        doSlocWithFit = false;
                    } else if(doSlocWithCenter || doTracking) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), googleMap.getCameraPosition().zoom));
                        doSlocWithCenter = false;
                    }
                }
            });
        } catch(Exception e) { }
    }

    /**
     * Runs inside initializeCoordArrayTask's background work. Each element gets one entry in
     * coordArray at its own index; "l" is split on commas when it holds one, otherwise on spaces,
     * and each part is trimmed: "45.1, 7.6" and "45.1 7.6" both give (45.1, 7.6), while a missing,
     * one-part or non-numeric value gives (0,0).
     */
    public void initializeCoordArray() {
        if((elements == null) || (elements.size() == 0))
            return;

        coordArray = new ArrayList<LatLng>();

        if(!googleMapsAvailable) {
            // On Bing a new pins layer is added on each call and receives every element's pushpin.
            pinLayer = new EntityLayer("pins");
            pinLayer.setBingMapsView(bingMapsView);
            bingMapsView.getLayerManager().addLayer(pinLayer);
        }

        for(int i = 0; i < elements.size(); i++) {
            if(elements.get(i).get("l") != null) {
                String coordsInString = GenericViewController.getString(elements.get(i), "l");
                String[] coords;

                if(coordsInString.contains(",")) {
                    coords = coordsInString.split("\\,", -1);
                } else {
                    coords = coordsInString.split(" ", -1);
                }

                if(coords.length == 2) {
                    try {
                        geoPoint = new LatLng(Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim()));
                    } catch(Exception ex) {
                        geoPoint = new LatLng(0, 0);
                    }
                } else {
                    geoPoint = new LatLng(0, 0);
                }
            } else {
                geoPoint = new LatLng(0, 0);
            }

            coordArray.add(geoPoint);

            if(!googleMapsAvailable) {
                String pinUrl = GenericViewController.getVarValueString(elements.get(i), configs, "pin", "pinRed.png");

                PushpinOptions opt = new PushpinOptions();
                // Absolute http or https pin URLs are used as they are; anything else is treated
                // as an asset name.
                if(pinUrl.startsWith("http://") || pinUrl.startsWith("https://"))
                    opt.Icon = pinUrl;
                else
                    opt.Icon = "file:///android_asset/" + pinUrl;
                opt.Width = GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20);
                opt.Height = GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pish", 20);

                try {
                    // The payload given to each pushpin carries the element's name, description,
                    // image, image size, pin size and action, with the sizes and action falling
                    // back to configs.
                    JSONStringer sendString = new JSONStringer().object()
                            .key("name").value(GenericViewController.getVarValueString(elements.get(i), elements.get(i), "n", ""))
                            .key("description").value(GenericViewController.getVarValueString(elements.get(i), elements.get(i), "d", ""))
                            .key("image").value(GenericViewController.getVarValueString(elements.get(i), elements.get(i), "i", ""))
                            .key("ish").value(GenericViewController.getVarValueInteger(elements.get(i), configs, "ish", 50))
                            .key("isw").value(GenericViewController.getVarValueInteger(elements.get(i), configs, "isw", 50))
                            .key("pish").value(GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pish", 20))
                            .key("pisw").value(GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20))
                            .key("action").value(GenericViewController.getVarValueString(elements.get(i), configs, "a", ""))
                            .endObject();

                    pinLayer.add(new Pushpin(new Coordinate(geoPoint.latitude, geoPoint.longitude), opt, sendString.toString()));

                    // The layer is refreshed on the view's thread after each pin, since this loop
                    // runs on the background thread.
                    bingMapsView.post(new Runnable() {
                        @Override
                        public void run() {
                            pinLayer.updateLayer();
                        }
                    });
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // Cleared after each Bing pin; initializeCoordArrayTask sets geoPoint again
                // afterwards.
                geoPoint = null;
            }
        }
    }

    /**
     * Fits all element coordinates, plus newElement when given, into view. The location is
     * appended to coordArray only while the bounds are taken and then removed, so coordArray stays
     * aligned with elements. The centre is the box midpoint and the span is the larger side plus
     * 10 percent: points (10,20) and (12,24) give centre (11,22) and span max(2.2, 4.4) = 4.4
     * degrees, passed to zoomFromSpan.
     */
    public void fitElementsOnMap(Location newElement) {
        if(newElement != null)
            coordArray.add(new LatLng(newElement.getLatitude(), newElement.getLongitude()));

        for(int i = 0; i < coordArray.size(); i++) {
            LatLng item = coordArray.get(i);
            double lat = item.latitude;
            double lon = item.longitude;

            maxLat = Math.max(lat, maxLat);
            minLat = Math.min(lat, minLat);
            maxLon = Math.max(lon, maxLon);
            minLon = Math.min(lon, minLon);
        }

        if(newElement != null)
            coordArray.remove(coordArray.size() - 1);

        if(googleMapsAvailable) {
            // Posted because this method is also called from initializeCoordArrayTask's background
            // thread; the camera change itself runs on the UI thread.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1))));
                }
            });
        } else {
            bingMapsView.post(new Runnable() {
                @Override
                public void run() {
                    bingMapsView.setCenterAndZoom(new Coordinate((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1)));
                }
            });
        }
    }

    /**
     * Maps a span in degrees to an integer zoom from 1 to 19. Entry k of zoomLevels is 156543.04 /
     * 2^(k+1), a metres-per-pixel figure that halves each step, and the span is turned into metres
     * per pixel across GlobalSettings.mainWidth. A binary search finds the largest k whose level
     * is still at least that scale and returns k+1.
     */
    public int zoomFromSpan(double sp) {
        ArrayList<Double> zoomLevels = new ArrayList<Double>();
        for(int i = 1; i < 20; i++)
            zoomLevels.add(156543.04 / Math.pow(2, i));

        // With span 0.05 and a width of 1080: 111.12 * 0.05 * 1000 / 1080 ≈ 5.14; the search ends
        // with start 13 (9.55 ≥ 5.14) and end 14 (4.78 < 5.14), returning 14. A span of 0 returns
        // 19 and a very large span 1.
        double scaleMeters = 111.12 * sp * 1000.0 / GlobalSettings.mainWidth;
        boolean ok = true;
        int start = 0, end = 19;

        // end only moves down to a level smaller than the scale and start only up to one at least
        // as large; the loop stops once they are adjacent.
        while(ok) {
            if (scaleMeters > zoomLevels.get((start+end)/2).doubleValue())
                end = (start+end)/2;
            else
                start = (start+end)/2;
            if (start == end+1 || start+1 == end)
                ok = false;
        }

        return start + 1;
    }

    /**
     * Toggles following the user. Turning on enables the Google my-location layer, or on Bing
     * requests updates from the best enabled provider every 5000 ms with no minimum distance;
     * turning off reverses that and clears the Bing dot. Each completed toggle flips the "track"
     * swap via toggleSwap.
     */
    public void track(ArrayList<String> params) {
        //Switch the tracking on or off
        if(!doTracking) {
            doTracking = true;

            if(googleMapsAvailable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                String bestProvider = locationManager.getBestProvider(criteria, true);

                // With no enabled provider it only shows a toast and returns, skipping the request
                // and toggleSwap.
                if(bestProvider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                    return;
                }

                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000, 0.0f, locationListener);
            }
        } else {
            doTracking = false;

            if(googleMapsAvailable) {
                googleMap.setMyLocationEnabled(false);
            } else {
                locationManager.removeUpdates(locationListener);
                gpsLayer.clear();
            }
        }

        //Toggle the swap
        toggleSwap("track");
    }

    /**
     * Toggles a one-time show-my-location: turning on arms a single fit, when fit is enabled, or a
     * single centre for the next fix, and starts location the same way track does. The armed flag
     * is consumed by the first fix, but updates keep flowing until sloc is toggled off.
     */
    public void sloc(ArrayList<String> params) {
        if(!doSloc) {
            doSloc = true;

            if(isFitEnabled) {
                doSlocWithFit = true;
            } else {
                doSlocWithCenter = true;
            }

            if(googleMapsAvailable) {
                googleMap.setMyLocationEnabled(true);
            } else {
                String bestProvider = locationManager.getBestProvider(criteria, true);

                if(bestProvider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                    return;
                }

                locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000, 0.0f, locationListener);
            }
        } else {
            doSloc = false;

            if(googleMapsAvailable) {
                googleMap.setMyLocationEnabled(false);
            } else {
                locationManager.removeUpdates(locationListener);
                gpsLayer.clear();
            }
        }

        //Toggle the swap
        toggleSwap("sloc");
    }

    /**
     * Re-registers for updates only while sloc or tracking is on. Unlike track and sloc, it
     * neither flips any flag nor calls toggleSwap. A Google map torn down by onPause is enabled
     * again once onResume has rebuilt it.
     */
    public void startRequestLocation() {
        if(doSloc || doTracking) {
            if(googleMapsAvailable) {
                // googleMap is null between onPause and the rebuild in onResume, hence the check.
                if(googleMap != null) googleMap.setMyLocationEnabled(true);
            } else {
                String bestProvider = locationManager.getBestProvider(criteria, true);

                if(bestProvider == null) {
                    Toast.makeText(parentActivity, "Please enable location services!", Toast.LENGTH_SHORT).show();
                    gpsLayer.clear();
                } else {
                    locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), 5000, 0.0f, locationListener);
                }
            }
        }
    }

    /**
     * Stops the updates while paused; sloc and tracking stay on, for startRequestLocation.
     */
    public void stopRequestLocation() {
        // Runs from onPause before the Google map is released; on Bing the gps dot is left in
        // place.
        if(doSloc || doTracking) {
            if(googleMapsAvailable) {
                if(googleMap != null) googleMap.setMyLocationEnabled(false);
            } else {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Records the fix for center and later centring. On Google the built-in my-location layer
     * draws the dot, so only Bing draws one here, replacing the previous dot. The drawing is
     * posted and reads gpsCoordinates when it runs, so it uses the newest fix.
     */
    private void UpdateGPSPin(Location location) {
        gpsCoordinates = location;

        if(!googleMapsAvailable) {
            bingMapsView.post(new Runnable() {
                @Override
                public void run() {
                    PushpinOptions opt = new PushpinOptions();
                    // Picks the @2x asset on high-density screens; the width is scaled through
                    // getIntegerRatio and the dot is square.
                    opt.Icon = "file:///android_asset/" + (ImageUtilities.hasRetina() ? "TrackingDot.png@2x" : "TrackingDot.png");
                    opt.Width = GenericViewController.getIntegerRatio(20);
                    opt.Height = opt.Width;

                    gpsLayer.clear();
                    gpsLayer.add(new Pushpin(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), opt));
                    gpsLayer.updateLayer();
                }
            });
        }
    }

    /**
     * Re-centres on the last fix while keeping the current zoom; does nothing until a fix has
     * arrived.
     */
    public void center(ArrayList<String> params) {
        if(gpsCoordinates != null) {
            if(googleMapsAvailable) {
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), googleMap.getCameraPosition().zoom));
                    }
                });
            } else {
                bingMapsView.post(new Runnable() {
                    @Override
                    public void run() {
                        bingMapsView.setCenterAndZoom(new Coordinate(gpsCoordinates.getLatitude(), gpsCoordinates.getLongitude()), bingMapsView.getZoomLevel());
                    }
                });
            }
        }
    }

    public void locsearch(ArrayList<String> params) {
        try {
            // Opens the search dialog; any failure while showing it is ignored.
            SearchDialog dialog = SearchDialog.getInstance(this);
            dialog.show(GlobalSettings.fragmentManager, "searchdialog");
        } catch(Exception e) {
        }
    }

    /**
     * Geocodes free text off the UI thread and frames the first result's bounds.
     */
    public void locsearch(String place) {
        locSearchTask searchTask = new locSearchTask();
        searchTask.execute(place);
    }

    /**
     * Reverse-geocodes a picked position with the Google geocoding web service and writes a text
     * form to the GID under key + "_geoencoded", also showing it in the drag pin's snippet on
     * Google or the address label on Bing. The JSON is fetched in the background and parsed in
     * onPostExecute on the UI thread; a null body changes nothing, and a non-OK status stores an
     * empty string.
     */
    private class locAddressSearchTask extends AsyncTask<LatLng, Void, byte[]> {
        protected byte[] doInBackground(LatLng... coords) {
            XMLGetter getter = new XMLGetter();

            return getter.FileGrab(new DataSource.DataRequest("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + coords[0].latitude + "," + coords[0].longitude + "&sensor=false"), null);
        }

        protected void onPostExecute(byte[] result) {
            if(result != null) {
                try {
                    JSONObject answer = new JSONObject(new String(result));

                    if(answer.getString("status").equals("OK")) {
                        JSONObject results = answer.getJSONArray("results").getJSONObject(0);
                        String formatted_address;

                        // Only the first result is used; every mec case shows its text and stores
                        // it the same way.
                        switch(mec) {
                            case 1:
                                formatted_address = results.getString("formatted_address");

                                if(googleMapsAvailable) {
                                    dragPin.showInfoWindow();
                                    dragPin.setSnippet(formatted_address);
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;

                            case 2:
                                formatted_address = "";
                                JSONArray address_components = results.getJSONArray("address_components");

                                for(int i = 0; i < address_components.length(); i++) {
                                    JSONObject obj = address_components.getJSONObject(i);

                                    // Only the first type of each component is checked and the
                                    // loop stops at the first country: a locality Lyon followed by
                                    // a country France gives "Lyon,France", and a country before
                                    // any locality gives ",France".
                                    if(obj.getJSONArray("types").getString(0).equals("locality")) {
                                        formatted_address += obj.getString("long_name");
                                    } else if(obj.getJSONArray("types").getString(0).equals("country")) {
                                        formatted_address += "," + obj.getString("long_name");
                                        break;
                                    }
                                }

                                if(googleMapsAvailable) {
                                    dragPin.showInfoWindow();
                                    dragPin.setSnippet(formatted_address);
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;

                            case 3:
                                formatted_address = "";
                                address_components = results.getJSONArray("address_components");

                                for(int i = 0; i < address_components.length(); i++) {
                                    JSONObject obj = address_components.getJSONObject(i);

                                    // Only the first component whose first type is country is
                                    // used; when there is none the result is an empty string.
                                    if(obj.getJSONArray("types").getString(0).equals("country")) {
                                        formatted_address += obj.getString("long_name");
                                        break;
                                    }
                                }

                                if(googleMapsAvailable) {
                                    dragPin.showInfoWindow();
                                    dragPin.setSnippet(formatted_address);
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);

                                break;

                            case 4:
                                // Ignores the response and formats the stored "lat,lon" to four
                                // decimals: "45.070341,7.686864" becomes "45.0703,7.6869".
                                String[] coords_split = UtilitiesClass.getDataFromGID(gid, key, "").split("\\,", -1);

                                formatted_address = String.format("%.4f", Double.parseDouble(coords_split[0])) + "," + String.format("%.4f", Double.parseDouble(coords_split[1]));

                                if(googleMapsAvailable) {
                                    dragPin.showInfoWindow();
                                    dragPin.setSnippet(formatted_address);
                                } else {
                                    locationAddress.setCustomText(formatted_address);
                                    locationAddress.setVisibility(View.VISIBLE);
                                }

                                UtilitiesClass.putDataToGID(gid, key + "_geoencoded", formatted_address);
                                break;
                        }
                    } else {
                        UtilitiesClass.putDataToGID(gid, key + "_geoencoded", "");
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forward-geocodes a search string: the text is URI-encoded into the query, the progress HUD
     * is shown while the request runs and hidden when it ends, and the first result's bounds
     * decide the camera.
     */
    private class locSearchTask extends AsyncTask<String, Void, byte[]> {
        protected byte[] doInBackground(String... addr) {
            HudManager.getInstance().showHud();

            XMLGetter getter = new XMLGetter();

            return getter.FileGrab(new DataSource.DataRequest("http://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(addr[0]) + "&sensor=false"), null);
        }

        protected void onPostExecute(byte[] result) {
            HudManager.getInstance().hideHud();

            if(result != null) {
                try {
                    JSONObject answer = new JSONObject(new String(result));

                    if(answer.getString("status").equals("OK")) {
                        JSONObject bounds = answer.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("bounds");
                        JSONObject northeast = bounds.getJSONObject("northeast");
                        JSONObject southwest = bounds.getJSONObject("southwest");

                        // The camera is centred on the bounds midpoint with a span 10 percent
                        // larger than the bigger side, as in fitElementsOnMap; a box from 45.0 to
                        // 45.2 latitude and 7.5 to 7.8 longitude gives centre (45.1, 7.65) and
                        // span 0.33.
                        float maxLat = Float.parseFloat(northeast.getString("lat"));
                        float maxLon = Float.parseFloat(northeast.getString("lng"));
                        float minLat = Float.parseFloat(southwest.getString("lat"));
                        float minLon = Float.parseFloat(southwest.getString("lng"));

                        if(googleMapsAvailable) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1))));
                        } else {
                            bingMapsView.setCenterAndZoom(new Coordinate((maxLat + minLat) / 2, (maxLon + minLon) / 2), zoomFromSpan(Math.max(Math.abs(maxLat - minLat) * 1.1, Math.abs(maxLon - minLon) * 1.1)));
                        }
                    } else {
                        // Any status other than OK, including no results, shows a localized alert;
                        // a null body shows nothing.
                        alert_(new ArrayList<String>(Arrays.asList(new String[]{localizedString("Could not find results!")})));
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Centres on the newest cached fix without waiting for a new one. Enabled providers are tried
     * from last to first and the first non-null last-known location wins. With updatePin the fix
     * becomes the GPS dot; without it the Google drag pin moves there. Nothing happens when no
     * provider has a cached fix, so the drag pin then stays at (0,0).
     */
    public void centerMapOnLastKnownPosition(boolean updatePin) {
        Location l = null;
        if(googleMapsAvailable) {
            // The Google path keeps no LocationManager, so one is fetched here and dropped again
            // after the loop.
            locationManager = (LocationManager)parentActivity.getSystemService(Context.LOCATION_SERVICE);
        }
        List<String> providers = locationManager.getProviders(true);
        for (int i=providers.size()-1; i>=0; i--) {
            l = locationManager.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }
        if(googleMapsAvailable) {
            locationManager = null;
        }
        if (l != null) {
            if(updatePin) {
                UpdateGPSPin(l);

                if(googleMapsAvailable) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomFromSpan(span)));
                } else {
                    final Coordinate coords = new Coordinate(l.getLatitude(), l.getLongitude());

                    // Bing centring is delayed by 2000 ms, like the other start-up centring calls.
                    bingMapsView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                        }
                    }, 2000);
                }
            } else {
                if(googleMapsAvailable) {
                    if(dragPin != null) {
                        dragPin.setPosition(new LatLng(l.getLatitude(), l.getLongitude()));
                    }

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), zoomFromSpan(span)));
                } else {
                    final Coordinate coords = new Coordinate(l.getLatitude(), l.getLongitude());

                    bingMapsView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            bingMapsView.setCenterAndZoom(coords, zoomFromSpan(span));
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Builds coordArray and the pins in the background, then either fits every element or takes
     * the initial view from config il, a "lat,lon" or "lat lon" point, and is, the span in
     * degrees, which also replaces span for later centring. For example il "45.07 7.68" with is
     * "0.2" targets (45.07, 7.68) and, at a 1080 pixel width, zoom 12.
     */
    public class initializeCoordArrayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            initializeCoordArray();

            // Reset because initializeCoordArray leaves geoPoint at the last element's point, or
            // null on Bing; without il the start view is (0,0).
            geoPoint = new LatLng(0, 0);
            isFitEnabled = GenericViewController.getVarValueString(configs, configs, "fit", "no").equals("yes");
            if(isFitEnabled) {
                fitElementsOnMap(null);
            } else {
                // span goes back to 0.05 first, so a missing or unparsable is keeps the default; a
                // parse error in il leaves geoPoint at (0,0).
                span = 0.05;

                if(configs.get("il") != null) {
                    String[] coords = null;
                    String il = GenericViewController.getString(configs, "il");

                    if(il.contains(",")) {
                        coords = il.split("\\,", -1);
                    } else if(il.contains(" ")) {
                        coords = il.split(" ", -1);
                    }

                    if((coords != null) && (coords.length == 2)) {
                        try {
                            geoPoint = new LatLng(Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim()));

                            if(configs.get("is") != null) {
                                span = Double.parseDouble(GenericViewController.getString(configs, "is").trim());
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(googleMapsAvailable) {
                // With fit on, the Google camera was already moved by fitElementsOnMap; googleMap
                // can be null if the map was paused meanwhile.
                if((googleMap != null) && !isFitEnabled) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, zoomFromSpan(span)));
                }
            } else {
                bingMapsView.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        bingMapsView.setCenterAndZoom(new Coordinate(geoPoint.latitude, geoPoint.longitude), zoomFromSpan(span));
                    }
                }, 2000);
            }
        }
    }

    /**
     * Keeps a Google marker only for elements inside the visible region. Entering elements get a
     * marker built from their pin image, falling back to the pinRed.png asset, scaled to pisw by
     * pish and rounded by picr when positive; leaving ones are removed. Any exception for one
     * element, for instance before coordArray is built, skips that element only.
     */
    public void showVisiblePins() {
        if((elements == null) || (elements.size() == 0) || (googleMap == null))
            return;

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        for(int i = 0; i < elements.size(); i++) {
            try {
                HashMap<String, Object> element = elements.get(i);
                LatLng coords = coordArray.get(i);

                if(bounds.contains(coords)) {
                    // Two elements with the same coordinate share one key, so only the first of
                    // them gets a marker.
                    if(!visibleMarkers.containsKey(coords)) {
                        Bitmap image = ImageUtilities.imageNamed(new ImageManager.ImageRequest(GenericViewController.getVarValueString(element, configs, "pin", "pinRed.png"), GenericViewController.getVarValueIntegerRatio(element, configs, "pisw", 20), GenericViewController.getVarValueIntegerRatio(element, configs, "pish", 20)));
                        if(image == null)
                            image = ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("pinRed.png"));

                        // Scaled again to the configured size after loading, so the fallback asset
                        // also gets the per-element size.
                        image = ImageUtilities.scaledBitmap(image, GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pisw", 20), GenericViewController.getVarValueIntegerRatio(elements.get(i), configs, "pish", 20));

                        int picr = GenericViewController.getVarValueInteger(element, configs, "picr", 0);
                        if((picr > 0) && (image != null)) {
                            image = ImageUtilities.getRoundedCornerBitmap(image, picr);
                        }

                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(coords)
                                .title(GenericViewController.getVarValueString(element, element, "n", ""))
                                .snippet(GenericViewController.getVarValueString(element, element, "d", ""))
                                .icon(BitmapDescriptorFactory.fromBitmap(image));

                        Marker marker = this.googleMap.addMarker(markerOptions);
                        // coordArray[i] is replaced with the position the marker reports, so
                        // indexOf lookups from info windows and clicks, and the visibleMarkers
                        // key, match the marker's own LatLng.
                        coordArray.remove(i);
                        coordArray.add(i, marker.getPosition());
                        visibleMarkers.put(marker.getPosition(), marker);
                    }
                } else {
                    if(visibleMarkers.containsKey(coords)) {
                        (visibleMarkers.get(coords)).remove();
                        visibleMarkers.remove(coords);
                    }
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onPause(boolean modal) {
        // stopRequestLocation runs first, while googleMap still exists. The MapView is then paused
        // and destroyed, the camera saved in lastPosition for onResume, and the map cleared and
        // released; any exception in this teardown is ignored.
        super.onPause(modal);

        stopRequestLocation();

        try {
            if(googleMapsAvailable) {
                mapView.onLowMemory();
                mapView.onPause();
                mapView.onDestroy();

                lastPosition = googleMap.getCameraPosition();
                googleMap.setInfoWindowAdapter(null);
                googleMap.clear();
                googleMap = null;
            }
        } catch(Exception e) {

        }
    }

    @Override
    public void onResume() {
        // For a torn-down Google map this first call does nothing, since googleMap stays null
        // until initializeChild runs again below.
        super.onResume();
        startRequestLocation();

        // lastPosition is non-null only after onPause tore down a Google MapView. In that case the
        // child view is rebuilt at the same index, with the same layout params and id, and the
        // saved camera is restored.
        if(googleMapsAvailable && (lastPosition != null)) {
            RelativeLayout.LayoutParams mapViewLayoutParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();

            int index = indexOfChild(childView);
            this.removeViewAt(index);

            mapView = null;
            childView = null;
            // initializeChild creates a new MapView and googleMap with the same options and
            // listeners as before.
            childView = initializeChild();
            childView.setLayoutParams(mapViewLayoutParams);
            childView.setId(R.id.childView);
            addView(childView, index);

            // The saved camera replaces the default one, showVisiblePins runs for that viewport,
            // and location updates resume on the new map.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastPosition));
            showVisiblePins();
            startRequestLocation();
            lastPosition = null;
        }
    }

    /**
     * Supplies the whole info window for each Google marker: a fresh custom_info_window view with
     * an optional badge image, a title and a snippet, each hidden when it has nothing to show.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /*
         * (non-Javadoc)
         * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#
         * getInfoWindow(com.google.android.gms.maps.model.Marker)
         */
        public View getInfoWindow(Marker marker) {
            View v = parentActivity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.badge);

            // The badge's old background is detached and cleared and its bitmap emptied, so it
            // starts hidden.
            if (imageView.getBackground() != null) {
                imageView.getBackground().setCallback(null);
                imageView.setBackgroundDrawable(null);
            }
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);

            if(coordArray != null) {
                // indexOf maps the marker back to its element; when no entry equals the marker's
                // position it returns -1 and no badge is shown.
                int index = coordArray.indexOf(marker.getPosition());

                if (index != -1) {
                    HashMap<String, Object> item = elements.get(index);
                    // The badge shows element field i at ish by isw, 50 each by default and
                    // scaled; if no bitmap comes back the badge stays hidden.
                    Bitmap image = ImageUtilities.getBitmap(new ImageManager.ImageRequest(GenericViewController.getVarValueString(item, item, "i", "")));

                    if(image != null) {
                        imageView.setImageBitmap(image);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        params.height = GenericViewController.getVarValueIntegerRatio(item, configs, "ish", 50);
                        params.width = GenericViewController.getVarValueIntegerRatio(item, configs, "isw", 50);
                        imageView.setLayoutParams(params);

                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }

            String title = marker.getTitle();
            TextViewCustomFont titleText = (TextViewCustomFont) v.findViewById(R.id.title);

            // Blank or whitespace-only titles and snippets are hidden rather than shown empty.
            if (title != null && title.trim().length() > 0) {
                titleText.setCustomText(title);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setCustomText("");
                titleText.setVisibility(View.GONE);
            }

            String snippet = marker.getSnippet();
            TextViewCustomFont snippetText = (TextViewCustomFont) v.findViewById(R.id.snippet);

            if (snippet != null && snippet.trim().length() > 0) {
                snippetText.setCustomText(snippet);
                snippetText.setVisibility(View.VISIBLE);
            } else {
                snippetText.setCustomText("");
                snippetText.setVisibility(View.GONE);
            }

            return v;
        }

        /*
         * (non-Javadoc)
         * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#
         * getInfoContents(com.google.android.gms.maps.model.Marker)
         */
        public View getInfoContents(Marker marker) {
            // The map calls this only when getInfoWindow returns null, which the method above does
            // not do.
            return null;
        }

    }
}
