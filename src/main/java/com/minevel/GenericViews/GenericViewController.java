package com.minevel.GenericViews;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.Log;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.Views.HudManager;
import com.minevel.Views.ResizeAnimation;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,
        CustomMenu.OnMenuItemSelectedListener {
    public String paramXml;
    public Action genericAction;
    public ArrayList<HashMap<String, Object>> elements;
    ArrayList<HashMap<String, Object>> elementTemplate;
    HashMap<String, Object> elementFavorite;
    ArrayList<HashMap<String, Object>> functions;
    ArrayList<HashMap<String, Object>> actions;
    public MainActivity parentActivity;
    public GenericViewController parent;
    ArrayList<HashMap<String, Object>> buttons;
    ArrayList<HashMap<String, Object>> sections;
    /**
     * Frame values are in iPhone units and are converted in relayoutView.
     */
    public int minx;
    public int maxx;
    public int miny;
    public int maxy;
    public int snapd;
    public int x;
    public int y;
    public int height;
    public int width;
    public boolean scaleVertically = true;
    public boolean imageShowActivity;
    public boolean imageFadeIn;
    public boolean imageAsync;
    public String imageContentMode;
    public HashMap<ImageView, ImageManager.ImageRequest> imgsToLoad;
    public boolean allowBack = true;
    public String avi;
    public boolean drag, dragx, dragy;
    public HashMap<String, Object> configs = null;
    HashMap<String, Object> configModifiers = null;
    HashMap<String, Object> attachedRequestData = null;
    private WebView functionsContainer;
    HashMap<String, Object> parentElement = null;
    public boolean firstRun = true;
    HashMap<String, Object> passedData = null;
    ArrayList<HashMap<String, Object>> actionGroups;
    boolean shouldLoadElements = false;
    boolean locationRequestData = false;
    int locationRequestAccuracy = 2;
    boolean networkError;

    public WidgetViewController widgetParent = null;

    public int selectedItem = -1;

    public int page = 0;

    String parentAvi = null;
    boolean ignoreNavigationConfigs = false;

    /**
     * relayoutView animates from oldalpha to alpha.
     */
    float currentAlpha = 1.0f, alpha = 1.0f, oldalpha = 1.0f;
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> menuElements;
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    private String currentbi;

    // bars
    RelativeLayout navigationBarLayout;
    RelativeLayout centerNavigation;
    LinearLayout centerInCenterNavigation;
    LinearLayout leftNavigation;
    LinearLayout rightNavigation;

    // nav bar controls
    ImageView navigationBarImage;
    TextViewCustomFont navigationBarTitle;
    ImageView navigationBarLogo;

    View childView;
    LocalContentSource cs;
    private float mLastTouchX;
    private float mLastTouchY;

    private static GetLocation getLocation;

    public boolean isModal = false;

    public CustomMenu mMenu = null;

    ArrayList<CustomMenuItem> toolBarMenuItems = null;

    long latestBackgroundEntry = -1;
    Location foundLocation = null;

    boolean menuBarChild = false;

    int adsHeight = 0;

    public AdManager adManager = null;

    public boolean hudlessLoad = false;
    VideoView vv;
    ImageView splashScreen;

    ImageView hudlessLoadImageView = null;
    Uri uri;
    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;

    public boolean ah = false;

    public String navz = "";

    public boolean activeView = true;

    public int namePositionOfViewInBackstack = -1;
    public boolean isSplitMaster = false;

    private Action pendingAction = null;

    public int navBarVisible = -1, tabBarVisible = -1, toolbarVisible = -1;
    public String lastAnimation = null;
    boolean doNotInitialize = false;
    private String bi;

    boolean lastSeenInLandscape;
    private static boolean shouldReloadOnAppear = false;
    private String lbi;

    /**
     * Static, so it holds no reference to an outer controller. msg.obj must be a list with a
     * two-string destination (latitude, longitude) at index 0 and the source Coordinates at index
     * 1. Any other shape is only logged.
     */
    private static class GetLocation extends Handler {
        private MainActivity parentActivity;

        public GetLocation(MainActivity theParentActivity) {
            parentActivity = theParentActivity;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            try {
                // The HUD is hidden first so it goes away even when the message is malformed.
                HudManager.getInstance().hideHud();

                ArrayList<String> destination = ((ArrayList<ArrayList<String>>) msg.obj).get(0);
                UtilitiesClass.Coordinates sourceCoords = ((ArrayList<UtilitiesClass.Coordinates>) msg.obj).get(1);

                // Opens directions from the source coordinates (saddr) to the destination (daddr).
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + sourceCoords.getLatitude() + "," + sourceCoords.getLongitude()
                                + "&daddr=" + destination.get(0) + "," + destination.get(1)));
                parentActivity.startActivity(intent);


            } catch (Exception e) {
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }
    }

    public GenericViewController(Context context) {
        super(context);
    }

    /**
     * The parent is the view on top of the stack at construction time, or null when the stack is
     * empty. This view becomes GlobalSettings.currentView.
     */
    public GenericViewController(MainActivity context) {
        super(context);
        parentActivity = context;
        GlobalSettings.currentView = this;
        if (parentActivity.viewStack.size() - 1 >= 0) {
            parent = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);
        } else {
            parent = null;
        }

    }

    public GenericViewController(MainActivity context, Intent intent) {
        super(context);

        parentActivity = context;
        paramXml = intent.getStringExtra("paramXml");

        // The serializable extra is wrapped under the key "data".
        if (intent.getSerializableExtra("attachedRequestData") != null) {
            attachedRequestData = new HashMap<String, Object>();
            attachedRequestData.put("data", intent.getSerializableExtra("attachedRequestData"));
        }
        locationRequestData = intent.getBooleanExtra("locationRequestData", false);
        // locationRequestAccuracy keeps its default unless the intent carries that extra.
        if (intent.getStringExtra("locationRequestAccuracy") != null) {
            locationRequestAccuracy = UtilitiesClass.getAccuracy(intent.getStringExtra("locationRequestAccuracy"));
        }
        menuBarChild = intent.getBooleanExtra("menuBarChild", false);
        hudlessLoad = intent.getBooleanExtra("hudlessLoad", false);

        GlobalSettings.currentView = this;
        // Here a missing view stack is also tolerated and leaves parent null.
        if (parentActivity.viewStack != null && parentActivity.viewStack.size() - 1 >= 0) {
            parent = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);

        } else {
            parent = null;
        }
    }

    /**
     * x, y, width and height are in iPhone units and are converted to Android pixels here. Work is
     * posted to the UI thread, so this may be called from any thread.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void relayoutView(final int duration) {

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutParams params = (LayoutParams) getLayoutParams();
                int newDuration = duration;
                // A list or form view on its first run with no size yet jumps straight to its
                // frame instead of animating from zero.
                if (firstRun
                        && (GenericViewController.this instanceof ListViewController || GenericViewController.this instanceof FormViewController)) {
                    if (width == 0 || height == 0) {
                        newDuration = 0;
                    }
                }
                // The zero-length alpha animation with fillAfter makes alpha take effect at once
                // and persist after the animation.
                if (newDuration == 0) {
                    params.width = UtilitiesClass.iPhoneXToAndroid(width);
                    params.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
                    params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x);
                    params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);
                    setLayoutParams(params);
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    aa.setDuration(0);
                    aa.setFillAfter(true);
                    startAnimation(aa);
                } else {
                    int newLeftMargin = UtilitiesClass.iPhoneXToAndroid(x);
                    int newTopMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);
                    int widthForAnim = 0;
                    int leftForAnim = 0;
                    if (newTopMargin == 0) {
                        widthForAnim = -params.topMargin;
                    } else if (newTopMargin < params.topMargin && params.topMargin != 0) {
                        widthForAnim = -newTopMargin;
                    }
                    if (newLeftMargin == 0) {
                        leftForAnim = -params.leftMargin;
                    } else if (newLeftMargin < params.leftMargin && params.leftMargin != 0) {
                        leftForAnim = -newLeftMargin;
                    }
                    AnimationSet anims = new AnimationSet(true);
                    anims.setInterpolator(new LinearInterpolator());

                    // Resizes and moves from the current layout params to the converted target
                    // frame.
                    ResizeAnimation ra = new ResizeAnimation(GenericViewController.this, params.width, params.height,
                            UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height,
                            scaleVertically), params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x),
                            UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    anims.addAnimation(aa);

                    anims.addAnimation(ra);

                    anims.setDuration(duration);
                    startAnimation(anims);
                }

                // Alpha 0 makes the view GONE so it takes no layout space. Visibility changes at
                // once, not when the animation ends.
                if (alpha == 0) {
                    setVisibility(View.GONE);
                } else {
                    setVisibility(View.VISIBLE);
                }
            }
        });

    }

    public void initialize() {
        initialize(false);
    }

    public void initialize(boolean doNotInitialize) {
        this.doNotInitialize = doNotInitialize;
        // Posts "installdone" while the "installsaved" preference is still "false", except in test
        // mode. This method never writes that preference.
        if (ACoreServices.getFromSharedPreferences("installsaved", "false").equals("false") && !GlobalSettings.testMode) {
            HashMap<String, Object> xAction = new HashMap<String, Object>();
            xAction.put("act", "installdone");
            xActionManager.getInstance().postXActionWithData(xAction, this, DataSource.APSHudType.kAPSHudTypeNone);
        }

        imgsToLoad = new HashMap<ImageView, ImageManager.ImageRequest>();

        setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // A widget child takes its own frame at once, without animation. Other views fill their
        // parent.
        if (widgetParent != null) {
            relayoutView(0);
        }

        // Loading and configuring happen only on the first run. Later calls only reset the
        // background and layout.
        if (firstRun) {
            // An empty (non-null) paramXml marks a blank page that only hosts navigation. It
            // registers under avi and runs queued actions once, because they are removed from the
            // queue. The avi queue wins, and the navz queue runs only when avi has none. No data
            // is requested. A null paramXml does not take this path.
            if (this.paramXml != null && this.paramXml.equals("")) {
                // it's blank page, it only exists so that we would be able to
                // navigate from it

                // enqueued actions
                GlobalSettings.activeViews.put(avi, this);

                if (GlobalSettings.queuedActions.get(avi) != null) {
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(avi), this);
                } else if (GlobalSettings.queuedActions.get(this.navz) != null) {
                    new ActionManager().performActions(GlobalSettings.queuedActions.remove(this.navz), this);
                }

                return;
            } else if (configs == null) {

                if (hudlessLoad) {
                    hudlessLoadImageView = new ImageView(parentActivity);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getIntegerRatio(20),
                            getIntegerRatio(20));
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    hudlessLoadImageView.setLayoutParams(lp);
                    addView(hudlessLoadImageView);
                    hudlessLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(0xFFFFFFFF);
                    bg.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
                    hudlessLoadImageView.setBackgroundDrawable(bg);
                    hudlessLoadImageView.setImageResource(R.drawable.loading);//AnimationDrawable;

                    // Posted so the frame animation starts once the view is attached. The null
                    // check covers dataLoaded having removed the indicator before this runs. The
                    // cast requires R.drawable.loading to be an AnimationDrawable.
                    hudlessLoadImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            // Get the drawable, which has been compiled to an AnimationDrawable object.
                            if (hudlessLoadImageView != null) {
                                AnimationDrawable frameAnimation =
                                        (AnimationDrawable) hudlessLoadImageView.getDrawable();

                                // Start the animation (looped playback by default).
                                frameAnimation.start();
                            }

                        }
                    });
                }
                // request the page data
                DataSource.DataRequest dataRequest = new DataSource.DataRequest();
                dataRequest.resource = this.paramXml;
                // No HUD is shown while the app is starting or when the inline indicator is used.
                if (GlobalSettings.startApp || hudlessLoad) {
                    dataRequest.hud = DataSource.APSHudType.kAPSHudTypeNone;
                }
                dataRequest.forceRefresh = false;

                // Attached request data replaces the view size and referrer sent for IML; the two
                // are never combined.
                if (attachedRequestData != null) {
                    dataRequest.data = attachedRequestData;
                } else if (GlobalSettings.isIML) {
                    dataRequest.data = new HashMap<String, Object>();
                    // Sent in iPhone units, the same units as the fields.
                    dataRequest.data.put("view-width", this.width);
                    dataRequest.data.put("view-height", this.height);
                    if (this.parent != null) {
                        dataRequest.data.put("referrer", this.parent.avi);
                    }
                }
                dataRequest.sendLocation = locationRequestData;
                dataRequest.accuracy = locationRequestAccuracy;
                dataRequest.delegate = this;
                DataSource.getInstance().GetData(dataRequest);
            } else {
                configureView();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void refreshElements() {
    }

    public void configureStarted() {
    }

    /**
     * Only widget children report size changes. h is in Android pixels and is stored back in
     * iPhone units.
     */
    public void listSizeChanged(int h) {
        if (widgetParent != null) {
            height = UtilitiesClass.androidYToiPhone(h, scaleVertically);

            widgetParent.widgetSizeChanged(this);

        }
    }

    /**
     * By default the content reports no height bound.
     */
    public int contentHeight() {
        return Integer.MAX_VALUE;
    }


    /**
     * The inline loading indicator is removed before anything else, so an empty or unparsable
     * response never leaves it spinning.
     */
    @Override
    public void dataLoaded(String XMLContents) {
        // after data has been loaded
        if (hudlessLoad && hudlessLoadImageView != null) {
            // null out drawable
            if (hudlessLoadImageView.getBackground() != null) {
                // Detaching the callback drops the drawable's reference to this view before it is
                // released.
                hudlessLoadImageView.getBackground().setCallback(null);
                hudlessLoadImageView.setBackgroundDrawable(null);
            }
            hudlessLoadImageView.setImageBitmap(null);
            this.removeView(hudlessLoadImageView);
            hudlessLoadImageView = null;
        }

        // An empty response returns early and leaves earlier page state and networkError
        // untouched.
        if (XMLContents == null || XMLContents.length() == 0)
            return;

        // parse the XML here and fill in elements dic
        XMLGetter xmlGetter = new XMLGetter();

        ArrayList<String> keysToSearch = new ArrayList<String>(Arrays.asList("e", "b", "cfg", "la", "ga", "s", "et", "ef",
                "me", "age", "func"));

        HashMap<String, Object> parsedPars = xmlGetter.XMLParse(paramXml, XMLContents, keysToSearch);

        if (parsedPars != null) {
            DebugClass.Log("Interpreted received data: " + parsedPars.toString());

            // A response without "cfg" counts as a parse failure. A toast is shown, and the fields
            // from any earlier load are kept.
            if (UtilitiesClass.getWrapper(parsedPars, "cfg") == null || UtilitiesClass.getWrapper(parsedPars, "cfg").size() == 0) {
                // there was error while parsing
                Toast.makeText(parentActivity, "Error parsing file for " + paramXml, Toast.LENGTH_LONG).show();
                networkError = true;
                return;
            }

            networkError = false;

            elements = UtilitiesClass.getWrapper(parsedPars, "e");

            if (elements != null) {

                for (int i = 0; i < elements.size(); i++) {
                    // Writes each element's index into its own map under "listPosition".
                    elements.get(i).put("listPosition", i);
                }

            }
            buttons = UtilitiesClass.getWrapper(parsedPars, "b");
            // Only the first "cfg" entry is used; the same applies to "ga" and "ef" below.
            configs = UtilitiesClass.getWrapper(parsedPars, "cfg").get(0);
            actions = UtilitiesClass.getWrapper(parsedPars, "la");

            if (UtilitiesClass.getWrapper(parsedPars, "ga") != null && UtilitiesClass.getWrapper(parsedPars, "ga").size() > 0) {

                genericAction = new ActionManager().actionFromDictionary(UtilitiesClass.getWrapper(parsedPars, "ga").get(0));
            } else {
                genericAction = null;
            }

            sections = UtilitiesClass.getWrapper(parsedPars, "s");
            menuElements = UtilitiesClass.getWrapper(parsedPars, "me");
            functions = UtilitiesClass.getWrapper(parsedPars, "func");
            this.actionGroups = UtilitiesClass.getWrapper(parsedPars, "age");
            this.elementTemplate = UtilitiesClass.getWrapper(parsedPars, "et");
            if (UtilitiesClass.getWrapper(parsedPars, "ef") != null && UtilitiesClass.getWrapper(parsedPars, "ef").size() > 0) {

                elementFavorite = UtilitiesClass.getWrapper(parsedPars, "ef").get(0);
            } else {
                elementFavorite = null;
            }
            // A non-empty "lcst" value flags that elements must be loaded.
            if (!getVarValueString(this.configs, this.configs, "lcst", "").equals("")) {
                shouldLoadElements = true;
            }

            // Modifiers are applied after parsing and override keys of the same name. This keeps
            // them in force across reloads.
            if (configModifiers != null) {
                Iterator<Map.Entry<String, Object>> it = configModifiers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> pair = (Map.Entry<String, Object>) it.next();
                    configs.put(pair.getKey(), pair.getValue());

                }
            }

            configureView();
        }
    }

    /**
     * Picks the favorite variant of a field when the item is a stored favorite. Only applies when
     * "itm" is in the element or configs. If "fav_" + key has a value and the element's "itm"
     * equals an "itm" in the list "appc_favs" + cat, that value is returned; otherwise key is read
     * with def. Example: key "img" and cat "news" read "fav_img" and look in "appc_favsnews".
     */
    public static String stringForKeyWithFavoriteAlternative(HashMap<String, Object> element,
                                                             HashMap<String, Object> configs, String key, String def) {
        // fav_img..
        // find this field in favorites and return its value
        String result = null;

        if (element.containsKey("itm") || configs.containsKey("itm")) {

            result = getVarValueString(element, configs, "fav_" + key, null);
            if (result != null) {

                // we need to check if this is a favorite
                shouldReloadOnAppear = true;
                String listName = "appc_favs" + getVarValueString(element, configs, "cat", "");
                // find in favorites
                ArrayList<HashMap<String, Object>> favorites = (ArrayList<HashMap<String, Object>>) ACoreServices
                        .getFromSharedPreferences(listName, new ArrayList<HashMap<String, Object>>());

                if (favorites.size() > 0) {
                    for (int i = 0; i < favorites.size(); i++) {
                        HashMap<String, Object> fv = favorites.get(i);
                        if (fv.containsKey("itm")) {
                            // The match uses the element's own "itm". When "itm" exists only in
                            // configs, the element value is null, nothing matches, and the plain
                            // key is used.
                            if (fv.get("itm").equals(element.get("itm"))) {
                                return result;
                            }
                        }
                    }
                }

                // if we are here it's not a favorite, so we use the original key

            }

        }

        result = getVarValueString(element, configs, key, def);

        return result;

    }

    /**
     * Reloads the page when favorites change, with a spinner HUD and the stored-copy cache policy.
     * It sends the same request data as the first load.
     */
    private BroadcastReceiver favoritesChangedNotifications = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // received notification that favorites have changed
            // refresh the list
            DataSource.DataRequest request = new DataSource.DataRequest();
            request.delegate = GenericViewController.this;
            request.resource = paramXml;
            request.hud = DataSource.APSHudType.kAPSHudTypeSpinner;
            request.cache = DataSource.APSCachePolicy.kAPSCachePolicyPreferStored;
            HashMap<String, Object> requestData = new HashMap<String, Object>();
            if (GenericViewController.this.attachedRequestData != null) {
                // Entries are copied into a fresh map rather than passing the attached map itself.
                requestData.putAll(attachedRequestData);
            } else if (GlobalSettings.isIML) {
                requestData.put("view-width", GenericViewController.this.width);
                requestData.put("view-height", GenericViewController.this.height);
                if (GenericViewController.this.parent != null) {
                    requestData.put("referrer", GenericViewController.this.parent.avi);
                }
            }
            request.data = requestData;
            request.sendLocation = locationRequestData;
            request.accuracy = locationRequestAccuracy;
            DataSource.getInstance().GetData(request);
        }
    };

    /**
     * Unregistering first means repeated calls leave exactly one registration.
     */
    private void registerForFavoritesChangedNotifications() {
        if (favoritesChangedNotifications != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(favoritesChangedNotifications,
                    new IntentFilter("favoritesChangedNotifications"));
        }
    }

}
