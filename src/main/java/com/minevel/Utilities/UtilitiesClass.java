/*
 * Static helpers shared across the app: screen measurement and scaling between a fixed reference
 * grid and the real display, blocking location lookup, network checks, color parsing and contrast,
 * factories that turn short type codes into view controllers and local content sources, per-group
 * key/value storage in shared preferences, alarm-based local reminders, and language-string
 * loading. Many helpers read process-wide state from GlobalSettings (display, connectivity
 * manager, bar heights, orientation and tablet flags), so that state must be filled in before the
 * screen and network helpers run. The coordinate converters are built on getWidth, getHeight and
 * the two status-bar adjusters. getGPS and setLanguage block their calling thread until background
 * work finishes or times out. Reminders and group data go through ACoreServices shared-preference
 * calls, and removeLocalReminder depends on the request codes that addLocalReminder stores.
 */
package com.minevel.Utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.CameraViewController;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.CoverFlowController;
import com.minevel.GenericViews.FavouritesViewController;
import com.minevel.GenericViews.FormViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.LayerViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.MapViewController;
import com.minevel.GenericViews.MenuBarController;
import com.minevel.GenericViews.PhotoGalleryViewController;
import com.minevel.GenericViews.SplitViewController;
import com.minevel.GenericViews.UserProfileViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalContentSources.LCSResources;
import com.minevel.LocalContentSources.LCSUserProfile;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Main.Test;
import com.minevel.ViewsCustomFont.TypeFaces;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UtilitiesClass {
	
	/**
	 * Written by the listener in getGPS on its handler thread and polled by the waiting loop on
	 * the calling thread; getGPS resets it to null at the start of each call.
	 */
	static Location foundLocation = null;
	static boolean timeExpired = false;
	/**
	 * Holds the handler for one wait phase of getGPS only; it is nulled again as soon as that
	 * phase's looper quits.
	 */
	static Handler mHandler = null; //handler to get location updates
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getWidth()
	{
		// With no display stored the width is 0, and the converters that divide by getWidth then
		// throw ArithmeticException.
		if(GlobalSettings.display==null) {return 0;}
		
		// API 13 and later fill a Point through getSize; older platforms use the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT > 12)
		{
			Point size = new Point();
		    GlobalSettings.display.getSize(size);
		    return size.x;
		}
		return GlobalSettings.display.getWidth();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getHeight()
	{
		int realHeight = 0;
		// Returns 0 when no display is stored, which androidYToiPhone would then divide by.
		if(GlobalSettings.display==null) {return realHeight;}
		
		if (Build.VERSION.SDK_INT > 12)
		{
		    Point size = new Point();
		    GlobalSettings.display.getSize(size);
		    try
		    {
		        DisplayMetrics realMetrics = new DisplayMetrics();
		        // Looked up by reflection; if the method is missing or the call fails, the catch
		        // falls back to the app-area height from getSize.
		        Method mGetRawH = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
		        mGetRawH.invoke(GlobalSettings.display, realMetrics);
		        //real height is used only when status bar and navigation bar heights match
		        realHeight = GlobalSettings.statusBarHeight == GlobalSettings.navigationBarHeight ? realMetrics.heightPixels : size.y;
		    }
		    catch (Exception e) { realHeight = size.y; }
		    return realHeight;
		}
		return GlobalSettings.display.getHeight();
	}
	
	/**
	 * Calls View.setLayerType reflectively with a null Paint; where the method cannot be found or
	 * invoked, the exception is swallowed and the view is left unchanged.
	 */
	public static void setLayerType(View view, int type) {
	    try {
	        Method method = view.getClass().getMethod("setLayerType", new Class[] { int.class, Paint.class });
	        method.invoke(view, new Object[] { type, null });
	    } catch (Exception e) {}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static AlertDialog generateAlertDialog(Context c) {
	    AlertDialog alert;
	    // Below API 11 the default dialog theme is used; from API 11 on, the dark holo theme is
	    // passed to the builder.
	    if (Build.VERSION.SDK_INT < 11)
	        alert = new AlertDialog.Builder(c).create();
	    else
	        alert = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_DARK).create();
	    return alert;
	}
	
	/**
	 * Blocks the calling thread in up to two phases of at most five seconds each (best enabled
	 * provider, then the network provider), then falls back to cached fixes; returns (0, 0) when
	 * nothing is found, which emptyCoordinates detects.
	 */
	public static Coordinates getGPS(int accuracy) {
		LocationManager locationManager = (LocationManager) ACoreServices.getContext().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(accuracy);
		
		foundLocation = null;
		
		LocationListener locationListener = new LocationListener() {
		    // Called when a new location is found by the location provider.
		    public void onLocationChanged(Location locationChanged) {
		    	foundLocation = locationChanged;
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {}
		    public void onProviderEnabled(String provider) {}
		    public void onProviderDisabled(String provider) {}
		};
		// The true argument restricts the choice to enabled providers, so null here means no
		// enabled provider meets the criteria and the first phase is skipped.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider!=null) {
			final String locProvider = bestProvider;
			// Updates are delivered on this thread's looper, so the listener can set foundLocation
			// while the calling thread spins below.
			HandlerThread handlerThread = new HandlerThread("location-handler");
			handlerThread.start();
			mHandler = new Handler(handlerThread.getLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					locationManager.requestLocationUpdates(locProvider, 0, 0, locationListener, null);					
				}
			});
			
			Long startTime = System.currentTimeMillis();
			//wait up to 5 seconds for a location
			while (System.currentTimeMillis()-startTime < 5000 && foundLocation==null) {
			}
			// Removing the listener and quitting the looper end the phase, so no listener or
			// handler thread remains registered after the wait.
			locationManager.removeUpdates(locationListener);
			mHandler.getLooper().quit();
			mHandler = null;
		}
		
		
		// Runs when the first phase timed out or was skipped, asking the network provider directly
		// with another five-second limit.
		if(foundLocation==null) {
			HandlerThread handlerThread = new HandlerThread("location-handler");
			handlerThread.start();
			mHandler = new Handler(handlerThread.getLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, null);
				}
			});
			
			Long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis()-startTime < 5000 && foundLocation==null) {}
			locationManager.removeUpdates(locationListener);
			mHandler.getLooper().quit();
			mHandler = null;
		}
		
		if(foundLocation==null) {
			// false lists disabled providers too; they are walked from last to first and the first
			// non-null cached fix wins.
			List<String> providers = locationManager.getProviders(false);
			Location locationTemp = null;
			for(int i=providers.size()-1; i>=0; i--) {
				locationTemp = locationManager.getLastKnownLocation(providers.get(i));
				if(locationTemp!=null)
					break;
			}
			// Stays (0, 0) when no provider has a cached fix, the same value emptyCoordinates
			// reports as empty.
			double lat = 0;
			double lon = 0;
			if(locationTemp!=null) {
				lat = locationTemp.getLatitude();
				lon = locationTemp.getLongitude();
			}
			return new Coordinates(lat, lon);
		}
		double lat = foundLocation.getLatitude();
		double lon = foundLocation.getLongitude();
		return new Coordinates(lat, lon);
	}
	
	/**
	 * Codes "0", "1" and "2" map to fine accuracy and every other string to coarse; a null
	 * argument throws NullPointerException.
	 */
	public static int getAccuracy(String accuracy) {
		if(accuracy.equals("0") || accuracy.equals("1") || accuracy.equals("2"))
			return Criteria.ACCURACY_FINE;
		else
			return Criteria.ACCURACY_COARSE;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getVertHorizAccuracy(String vertAccuracy) {
		// On API 9 and later "5" gives low, "3" or "4" medium and anything else high; older
		// platforms get no requirement regardless of the code.
		if(Build.VERSION.SDK_INT > 8) {
			if(vertAccuracy.equals("5"))
				return Criteria.ACCURACY_LOW;
			else if(vertAccuracy.equals("3") || vertAccuracy.equals("4"))
				return Criteria.ACCURACY_MEDIUM;
			else
				return Criteria.ACCURACY_HIGH;
		}
		else
			return Criteria.NO_REQUIREMENT;
	}
	
	/**
	 * Links not starting with "http" count as reachable without any check; for http links only the
	 * device's active connection is tested, never the host itself.
	 */
	public static boolean isHostReachable(String link) {
		if(!link.startsWith("http")) return true;
		
        if(internetConnected() == false) {
			return false;
		}
		
		return true;
	}

	public static boolean internetConnected() {
		// Relies on GlobalSettings.connectivityManager being set; unlike isConnectedToWIFI there
		// is no context fallback.
		NetworkInfo activeNetwork = GlobalSettings.connectivityManager.getActiveNetworkInfo();
		return activeNetwork!=null && activeNetwork.isConnected();
	}
	
	public static boolean isConnectedToWIFI(Context c) {
		NetworkInfo wifiNetworkInfo = null;
		// Without the shared manager the given context supplies one; if that is also unavailable
		// the result is false.
		if(GlobalSettings.connectivityManager==null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager!=null) wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		else {
			wifiNetworkInfo = GlobalSettings.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		if(wifiNetworkInfo==null) return false;
		return wifiNetworkInfo.isConnected();
	}

	public static ArrayList<HashMap<String, Object>> getWrapper(HashMap<String, Object> hm, String wrapper) {
		// Unchecked cast: a missing key gives null, and a value of another type throws
		// ClassCastException.
		return (ArrayList<HashMap<String, Object>>)hm.get(wrapper);
	}

	public static String grabValue(HashMap<String, Object> parsedInfo, String parameter) {
		// A missing key or null value becomes the empty string; a non-String value throws
		// ClassCastException.
		String value = (String) parsedInfo.get(parameter);
		if(value==null) {
			value = "";
		}
		
		return value;
	}

	public static byte[] getLocalImage(String filename) {
		// The file is decoded and re-encoded as JPEG at quality 90; decodeFile returns null for a
		// missing or unreadable image, and compress then throws NullPointerException.
		Bitmap bm = BitmapFactory.decodeFile(filename);
		
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
	    return baos.toByteArray();
	}

	public static void statusBar(Activity activity, boolean toShow) {
		// The two flags are opposites, so one is cleared before the other is added to leave
		// exactly one in effect.
		if(toShow) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		}
		else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
	}
	
	public static void statusBar(Dialog dialog, boolean toShow) {
		// Same flag order as the Activity overload, applied to the dialog's own window.
		if(toShow) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		}
		else {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
	}
	
	public static void hideTitleBar(LinearLayout titleBarLayout, boolean toHide) {
		// GONE also removes the bar's space from the layout, unlike INVISIBLE.
		if(toHide)
			titleBarLayout.setVisibility(View.GONE);
		else
			titleBarLayout.setVisibility(View.VISIBLE);
	}

	public static void stopAnalytics(Activity activity) {
		// The analytics setting picks the provider: "flurry" ends the Flurry session, "google"
		// stops the tracker session, and null or any other value does nothing.
		if(GlobalSettings.analytics != null) {
			if(GlobalSettings.analytics.equals("flurry"))
					FlurryAgent.onEndSession(activity);
			else if(GlobalSettings.analytics.equals("google"))
				GlobalSettings.googleTracker.stopSession();
		}
	}
	
	public static int getColorFromString(String hex) {
		int colorToReturn = 0;
		//a color string shorter than 6 characters gives black
		try {
			// "transparent" returns 0, which is fully transparent black.
			if(hex.equals("transparent")) {
				return colorToReturn;
			}
			
			// An 8-character string is read as RRGGBBAA and reordered to #AARRGGBB, e.g.
			// "FF000080" becomes #80FF0000; alpha "00" returns 0, a 7-character string throws in
			// substring and ends in the catch, and invalid hex digits make parseColor throw, also
			// giving 0.
			if(hex.length()<6)
				return Color.BLACK;
			else if(hex.length()>6 && !hex.substring(6,8).equals("00"))
				return Color.parseColor("#" + hex.substring(6,8) + hex.substring(0,6));
			else if(hex.length()>6)
				return colorToReturn;
			else
				return Color.parseColor("#" + hex);
		} catch (Exception e) {
		
		}
	
		
		return colorToReturn;  //default is transparent
	}
	
	//NTSC luminance coefficients
	public static int ContrastColor (int c) {
	    // The weighted sum is perceived brightness from 0 to 255; bright colors get black at alpha
	    // 192 and dark ones white at alpha 192, e.g. pure white gives 1 - 255/255 = 0 < 0.5, so
	    // black.
	    return (1.0 - (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0) < 0.5 ? Color.argb(192, 0, 0, 0) : Color.argb(192, 255, 255, 255);
	}
	
	public static int darkerColor(int c0) {
		  // Halves the HSV value (brightness), e.g. a value of 0.8 becomes 0.4; the hue is kept as
		  // well as the saturation.
		  float h[] = new float[3];
		  Color.colorToHSV(c0, h);
		  h[2] = h[2] * 0.5f;			//saturation is left unchanged
		  return Color.HSVToColor(h);
	}
	
	/**
	 * Multiplying by 0.5 / h[2] sets the value to 0.5 for every non-black color, e.g. 0.8 * 0.625
	 * = 0.5, so the result keeps hue and saturation at mid brightness.
	 */
	public static int ContrastBrightnessColor (int c0) {
		float h[] = new float[3];
		Color.colorToHSV(c0, h);
		//if it's fully black, change it anyway since unable to scale
		if(h[2] == 0)
			h[2] = 0.5f;
		else
			h[2] *= 0.5f / h[2];
		
		return Color.HSVToColor(h);
	}
	
	/**
	 * True only when c0 has a strictly higher HSV value than c1; equal brightness gives false.
	 */
	public static boolean CompareBrightnessColor (int c0, int c1) {
		float h0[] = new float[3];
		Color.colorToHSV(c0, h0);
		float h1[] = new float[3];
		Color.colorToHSV(c1, h1);
		
		return (h0[2] > h1[2]);
	}
	
	public static GenericViewController getViewControllerOfType(MainActivity activity, String viewType, Intent intent) {
		GenericViewController genericVC;
		// Matches the short view-type code exactly and case-sensitively; a null viewType throws
		// NullPointerException.
		if(viewType.equals("l"))
			genericVC = new ListViewController(activity, intent);
		else if(viewType.equals("split"))
			genericVC = new SplitViewController(activity, intent);
		else if(viewType.equals("up"))
			genericVC = new UserProfileViewController(activity, intent);
		else if(viewType.equals("w"))
			genericVC = new WebViewController(activity, intent);
		else if(viewType.equals("fv"))
			genericVC = new FavouritesViewController(activity, intent);
		else if(viewType.equals("cs"))
			genericVC = new CodescanViewController(activity, intent);
		else if(viewType.equals("c"))
			genericVC = new CoverFlowController(activity, intent);
		else if(viewType.equals("p"))
			genericVC = new PhotoGalleryViewController(activity, intent);
		else if(viewType.equals("m"))
			genericVC = new MapViewController(activity, intent);
		else if(viewType.equals("mb"))
			genericVC = new MenuBarController(activity, intent);
		else if(viewType.equals("lr"))
			genericVC = new LayerViewController(activity, intent);
		else if(viewType.equals("wd"))
			genericVC = new WidgetViewController(activity, intent);
		else if(viewType.equals("fr"))
			genericVC = new FormViewController(activity, intent);
		else if(viewType.equals("cam"))
			genericVC = new CameraViewController(activity, intent);
		else {
			// Any unrecognised code is kept in the intent as "viewType" and handed to the Test
			// controller instead of failing.
			intent.putExtra("viewType", viewType);
			genericVC = new Test(activity, intent);
		}

		return genericVC;
	}
	
	public static LocalContentSource getLocalCSOfType(String viewType) {
		// Returns null for any code other than the four listed, so callers must check the result.
		if(viewType.equals("favs"))
			return new LCSFavorites();
		else if(viewType.equals("notifs"))
			return new LCSNotifications();
		else if(viewType.equals("resources"))
			return new LCSResources();
		else if(viewType.equals("profile"))
			return new LCSUserProfile();
		else return null;
	}
	
	public static Typeface fontNamed(String fontName) {
		// Any name containing "bold", in any case, selects the bold font file; null or any other
		// name gets the regular file.
		if((fontName!=null) && (fontName.toLowerCase(Locale.US).contains("bold")))
			return TypeFaces.get(ACoreServices.getContext(), "fonts/Ubuntu-B.ttf");
		else
			return TypeFaces.get(ACoreServices.getContext(), "fonts/Ubuntu-R.ttf");
	}
	
	//List alignment refers to iPhone XML property  l -> 9, c -> 13, r -> 11
	public static int getAlignmentList(String alignment) {
		// Returns RelativeLayout rule verbs for addRule; an unknown code falls back to left
		// alignment.
		if(alignment.equals("l"))
			return RelativeLayout.ALIGN_PARENT_LEFT;
		else if(alignment.equals("c"))
			return RelativeLayout.CENTER_IN_PARENT;
		else if(alignment.equals("r"))
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		return RelativeLayout.ALIGN_PARENT_LEFT;
	}
	
	//Grid alignment refers to iPhone XML property  l -> 9, c -> 14, r -> 11
	public static int getAlignmentGrid(String alignment) {
		// Same mapping as getAlignmentList except that "c" centres horizontally only, not
		// vertically.
		if(alignment.equals("l"))
			return RelativeLayout.ALIGN_PARENT_LEFT;
		else if(alignment.equals("c"))
			return RelativeLayout.CENTER_HORIZONTAL;
		else if(alignment.equals("r"))
			return RelativeLayout.ALIGN_PARENT_RIGHT;
		return RelativeLayout.ALIGN_PARENT_LEFT;
	}
	
	//Text alignment refers to iPhone XML property  l -> left, c -> center, anything else -> right
	public static int getTextAlignment(String alignment) {
		// A null alignment throws NullPointerException.
		if(alignment.equals("l"))
			return Gravity.LEFT;
		else if(alignment.equals("c"))
			return Gravity.CENTER_HORIZONTAL;
		else 
			return Gravity.RIGHT;
	}
	
	//parses youtube and return null if no video found
	public static String parseYouTube(String link) {
		// Returns the text from the first "rtsp" up to the next single quote; a null download, no
		// "rtsp" or no quote after it all throw inside the try and give null.
		String xml = getYouTubeXML(link);
		try {
			int rtsp = xml.indexOf("rtsp");
			xml = xml.substring(rtsp);
			rtsp = xml.indexOf("rtsp");
			return xml.substring(rtsp, xml.indexOf("'"));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Downloads the whole response body of any URL, despite the name, with 30-second connect and
	 * read timeouts, and returns it decoded with the platform default charset.
	 */
	public static String getYouTubeXML(String scrapeName) {
		URL rss;
        
        HttpURLConnection conn = null;     
        ByteArrayOutputStream out = null;
                
        try {
        	rss = new URL(scrapeName);
            
        	conn = (HttpURLConnection) rss.openConnection();
        	
            conn.setDoInput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            
            conn.connect();     
            
            InputStream is = conn.getInputStream();
            out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (true) {
	            int length = is.read(buffer);
	            if (length == -1)
	            	break;
	            out.write(buffer, 0, length);
	        }
			if (is != null)
			{
				is.close();
			}		
          
        } catch (Exception e) {

        } finally {
        	if (conn != null) conn.disconnect();
        }
        // Returns null only if the failure happened before the buffer existed; a failure mid-read
        // returns whatever was read so far.
        return out != null ? out.toString() : null;
	}
	
	/**
	 * Builds a TLS context from the platform's default trust managers (null KeyStore means the
	 * system store) and installs its socket factory as the default for every later
	 * HttpsURLConnection; any failure leaves the previous default in place.
	 */
	public static void trustAllCerts() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			final TrustManager[] trustAllCerts = tmf.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		}
	}
	
	public static String getTimezone() {
		// The GMT calendar does not affect the output, because a Date carries no zone; the
		// formatter prints the current offset of the device's default zone, e.g. +0530.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
		Date currentLocalTime = cal.getTime();
		DateFormat date = new SimpleDateFormat("Z", Locale.getDefault());
		
		return (date.format(currentLocalTime));
	}
	
	public static void putDataToGID(String gid, String key, String value) {
		// An empty key is ignored; otherwise the group's map is read, changed and written back
		// whole, so a later value for the same key replaces the earlier one.
		if(!key.equals("")) {
			HashMap<String, Object> someData = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(gid, new HashMap<String, Object>());
			someData.put(key, value);
			ACoreServices.addToSharedPreferences(gid, someData);
		}
	}
	
	public static String getDataFromGID(String gid, String key, String defValue) {
		HashMap<String, Object> someData = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(gid, new HashMap<String, Object>());
		String fromGID = GenericViewController.getVarValueString(someData, someData, key, null);
		// A null or empty lookup result gives defValue, so an empty string cannot be stored as a
		// meaningful value.
		return ((fromGID!=null && fromGID.length()>0) ? fromGID : defValue);
	}
	
	public static void removeAllDataFromGid(String gid) {
		// Deletes the group's whole stored map in one call.
		ACoreServices.removeFromSharedPreferences(Arrays.asList(gid));
	}
	
	public static void removeKeyFromGid(String key, String gid) {
		// Same read-modify-write as putDataToGID; removing an absent key still rewrites the map
		// unchanged.
		if(!key.equals("")) {
			HashMap<String, Object> someData = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(gid, new HashMap<String, Object>());
			someData.remove(key);
			ACoreServices.addToSharedPreferences(gid, someData);
		}
	}
	
	public static HashMap<String, Object> dataForForm(String gid) {
		HashMap<String, Object> toSend = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(gid, new HashMap<String, Object>());
		// Replacing values with put on keys that already exist is not a structural change, so
		// editing the HashMap while iterating its entrySet is allowed.
		for(Map.Entry<String, Object> thisEntry : toSend.entrySet()) {
			String field = thisEntry.getKey();
			// Every stored value must be a String; any other type throws ClassCastException here.
			String fieldValue = (String) thisEntry.getValue();
			// This marker means the field's image lives in the group's form folder as <field>.jpg
			// under the internal files directory; the marker is swapped for that file's bytes.
			if(fieldValue.equals("&A-IMG&")) {
				FileInputStream fis;
				try {
					fis = new FileInputStream ((GlobalSettings.intFilesDir+"form-"+gid+"/")+field+".jpg");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int bytesRead;
					while ( (bytesRead = fis.read(b))!=-1){
					    bos.write(b, 0, bytesRead);
					}
					byte[] imageAsBytes = bos.toByteArray();	
					toSend.put(field, imageAsBytes);
					bos.close();
					// If the file cannot be opened or read, the catch leaves the marker string as
					// the field's value.
					fis.close();
				} catch (Exception e) {}
			}
		}
		return toSend;
	}
	
	public static HashMap<String, Object> dataForFormOriginal(String gid) {
		// Returns the stored map as is, with image markers not replaced by file bytes.
		return (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(gid, new HashMap<String, Object>());
	}
	
	//LOCAL REMINDER METHODS
	public static void addLocalReminder(Context context, ArrayList<String> returnedReminders, ArrayList<String> returnedDays) {
		if(returnedReminders==null || returnedDays==null) return;
		// The lists pair up by index, so on a size mismatch nothing is scheduled at all.
		if(returnedReminders.size() != returnedDays.size()) return;  //error check
		
		for(int i=0; i<returnedReminders.size(); i++) {	
			String alarm_message = returnedReminders.get(i);
			// A non-numeric day count throws NumberFormatException, leaving earlier reminders of
			// this call scheduled and saved.
			int numDays = Integer.parseInt(returnedDays.get(i));
		    
		    Intent intent = new Intent(context, AlarmReceiver.class);
		    intent.putExtra("alarm_message", alarm_message);
		    Calendar calendar = Calendar.getInstance();
		    
		    // The alarm fires the given number of days from now at the current clock time, e.g. 3
		    // fires exactly three days later.
		    calendar.add(Calendar.DAY_OF_YEAR, numDays);
		    
		    // Each reminder has its own request code, from R.id.localreminders on. It is also stored
		    // as a string because removeLocalReminder parses it back.
		    int uid = R.id.localreminders + i;
		    intent.putExtra("uid", uid+"");
		    intent.putExtra("reminder", true);
		    PendingIntent sender = PendingIntent.getBroadcast(context, uid,
		      intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		    
		    // Get the AlarmManager service
		    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    // RTC_WAKEUP wakes the device at that wall-clock time; a later call with the same
		    // index replaces this alarm because the request code and intent match.
		    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		    
		    //save the reminder to shared preferences
		    ArrayList<LCSNotifications.LocalNotification> localReminders = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_localreminders", new ArrayList<LCSNotifications.LocalNotification>());
		    LCSNotifications.LocalNotification localNotification = new LCSNotifications.LocalNotification();
		    localNotification.alertBody = alarm_message;
		    localNotification.fireDate = calendar.getTimeInMillis();
		    localNotification.uid = uid+"";
		    localReminders.add(localNotification);
		    // The saved list is re-read and written back on each pass, so every reminder scheduled
		    // before a failure stays recorded.
		    ACoreServices.addToSharedPreferences("appc_localreminders", localReminders);
		}
	}

	/**
	 * Cancels every stored reminder alarm and empties the saved list.
	 */
	public static void removeLocalReminder(Context context) {
		ArrayList<LCSNotifications.LocalNotification> localReminders = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_localreminders", new ArrayList<LCSNotifications.LocalNotification>());

		for(int i=0; i<localReminders.size(); i++) {	
			LCSNotifications.LocalNotification aNotif = localReminders.get(i);
			
		    Intent intent = new Intent(context, AlarmReceiver.class); 
		    intent.putExtra("alarm_message", aNotif.alertBody);
		    
		    // PendingIntent matching ignores extras, so the same receiver class and the stored
		    // request code find the alarm set by addLocalReminder.
		    PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		    // Get the AlarmManager service -- involves removing the PendingIntent from AlarmManager
		    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    am.cancel(sender);
		    
		    localReminders.remove(aNotif);
		    // After the removal the next element shifts down to index i, so i is stepped back to
		    // stay on it; the loop ends once the list is empty.
		    i--;
		    // Saving after each cancellation keeps the stored list in step with the alarms already
		    // cancelled.
		    ACoreServices.addToSharedPreferences("appc_localreminders", localReminders);
		}
	}
	//END LOCAL REMINDER METHODS
	
	//Basic container for GPS data
	public static class Coordinates {
		/**
		 * (0, 0) doubles as the "no location" value produced by getGPS.
		 */
		double latitude;
		double longitude;
		
		/**
		 * Boxed parameters accept primitive doubles by autoboxing; a null argument throws
		 * NullPointerException on unboxing.
		 */
		public Coordinates(Double aLatitude, Double aLongitude) {
			latitude = aLatitude;
			longitude = aLongitude;
		}
		
		public double getLatitude() {
			return latitude;
		}
		
		public double getLongitude() {
			return longitude;
		}
		
		public boolean emptyCoordinates() {
			// True for the (0, 0) fallback of getGPS, and also for a real fix at exactly that
			// point.
			return ((latitude==0) && (longitude==0));
		}
	}
	
	/**
	 * Non-static inner task, so it needs an enclosing UtilitiesClass instance, which setLanguage
	 * creates.
	 */
	private class loadLang extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(final Object... params) {
			XMLGetter xmlGetter = new XMLGetter();
			// params[0] is the language code; "<code>.xml" is fetched through XMLGetter.
			final byte[] file = xmlGetter.FileGrab(new DataSource.DataRequest((String)params[0]+".xml"), null);
			xmlGetter.cleanup();

			// The language is stored and made current before the file is checked, so it stays
			// selected even when its file is missing.
			ACoreServices.addToSharedPreferences("appc_locale", (String)params[0]);
			GlobalSettings.locale = (String)params[0];
			
			if (file == null) 
			{ 
				// A missing file clears the loaded strings rather than keeping the previous
				// language's set.
				GlobalSettings.localeStrings = null;
				return null;
			}
				
			String XMLContents = new String(file);
			
			HashMap<String, Object> languageStrings = new HashMap<String, Object>();
			HashMap<String, Object> parsedInfo = xmlGetter.XMLParse(params[0]+".xml", XMLContents, new ArrayList<String>(
					Arrays.asList("lang")));
			
			ArrayList<HashMap<String, Object>> defs = getWrapper(parsedInfo, "lang");
			
			// Each "lang" entry needs both "string" and "value" to become a key/value pair;
			// incomplete entries are skipped, and a later duplicate key overwrites an earlier one.
			for(int i=0; i<defs.size(); i++) {
				HashMap<String, Object> def = defs.get(i);
				if (def.get("string")!=null && def.get("value")!=null)
					languageStrings.put(def.get("string").toString(), def.get("value").toString());
			}
			
			GlobalSettings.localeStrings = languageStrings;
			return null;
		}
	}

	public static void setLanguage(String language) {
		// get() makes the call synchronous: the caller waits until the task finishes, and any
		// failure only gets logged.
		try {
			(new UtilitiesClass()).new loadLang().execute(language).get();
		} catch (Exception e) {
			DebugClass.Log("Error loadLang: language file not found "+language);  
		}
	}
	
	/**
	 * Nine digits of milliseconds stay below the int limit of 2,147,483,647, but the value repeats
	 * about every 11.6 days, and two calls in the same millisecond give the same ID.
	 */
	public static int generateResourceID()
	{
		//Return the last 9 digits of the system time
		String time = System.currentTimeMillis()+"";
		if(time.length()>9)
		{
			// E.g. 1700000123456 keeps "000123456", which parses to 123456 because leading zeros
			// drop.
			time = time.substring(time.length() - 9, time.length());
		}
		
		return Integer.parseInt(time);
	}
	
	public static boolean getExternalStorageIfAvailable()
	{
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts, so read-only media gives false.
		return (Environment.MEDIA_MOUNTED.equals(state));
		
	}
	
	public static String implode(ArrayList<String> ary, String delim) {
        // An empty list gives "", and null elements appear as "null".
        String out = "";
        for(int i=0; i<ary.size(); i++) {
            if(i!=0) { out += delim; }
            out += ary.get(i);
        }
        return out;
    }
	
	public static int iphoneStatusBar(int val)
	{
		// Subtracts 20 from a reference-grid height whenever the status bar setting is on.
		return (GlobalSettings.statusBar ? val-20 : val);  // size of statusBar on iPhone
	}
	
	public static int androidStatusBar(int val)
	{
		// Subtracts the real status bar height when it is shown, and on tablets when the bar
		// heights match, because getHeight then returns the full real height.
		return (GlobalSettings.statusBar || (GlobalSettings.deviceIsTablet && (GlobalSettings.statusBarHeight==GlobalSettings.navigationBarHeight)) ? val-GlobalSettings.statusBarHeight : val);  // does not cover navigationBar
	}
	
	//returns an X translated to match the Android layout
	public static int iPhoneXToAndroid(int x)
	{
		// Reference width is 320 or 480 on phones and 768 or 1024 on tablets by orientation; the
		// division is integer, so e.g. x = 100 on a 1080-wide portrait phone gives 100*1080/320 =
		// 337, with the fraction dropped before Math.round.
		return Math.round(x*UtilitiesClass.getWidth()/(GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320)));
	}
	
	//returns an Y translated to match the Android layout
	public static int iPhoneYToAndroid(int y, boolean withBars)
	{
		// With bars, y scales by usable height over reference height less 20, e.g. portrait phone,
		// height 1920, status bar 75: (1920 - 75) * 460 / 460 = 1845; without bars it scales by
		// width so proportions match getWidth-based x values.
		if(withBars)
			return Math.round(androidStatusBar(UtilitiesClass.getHeight())*y/(GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? iphoneStatusBar(768) : iphoneStatusBar(320)) : (GlobalSettings.deviceIsTablet ? iphoneStatusBar(1024) : iphoneStatusBar(480))));
		else
			return Math.round(UtilitiesClass.getWidth()*y/(GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320)));
	}
	
	//returns an X translated to match the iPhone layout
	public static int androidXToiPhone(int x)
	{
		// Inverse of iPhoneXToAndroid using the same reference widths; a width of 0 throws
		// ArithmeticException.
		return Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320))*x/UtilitiesClass.getWidth());
	}
	
	//returns an Y translated to match the iPhone layout
	public static int androidYToiPhone(int y, boolean withBars)
	{
		// Inverse of iPhoneYToAndroid with the same reference sizes and bar adjustments, so the
		// same integer truncation applies in this direction.
		if(withBars)
			return Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? iphoneStatusBar(768) : iphoneStatusBar(320)) : (GlobalSettings.deviceIsTablet ? iphoneStatusBar(1024) : iphoneStatusBar(480)))*y/androidStatusBar(UtilitiesClass.getHeight()));
		else
			return Math.round((GlobalSettings.currentOrientationIsLandscape ? (GlobalSettings.deviceIsTablet ? 1024 : 480) : (GlobalSettings.deviceIsTablet ? 768 : 320))*y/UtilitiesClass.getWidth());
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void setOrientation(Activity activity, int orientation) {
		switch(orientation) {
			case 0:  //any
				// API 9 and later use the sensor variants, which follow the device into both
				// landscape or both portrait directions; older platforms get the plain constants.
				if (Build.VERSION.SDK_INT > 8)
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				break;
			case 1:  //landscape
				if (Build.VERSION.SDK_INT > 8)
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;	
			case 2:  //portrait
				if (Build.VERSION.SDK_INT > 8)
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;	
			// Any other code leaves the requested orientation unchanged.
			default:
		}
	}
	
	/**
	 * Sorts ascending in place; a null element throws NullPointerException.
	 */
	public void sortArrayList(ArrayList<Integer> values) {
		Collections.sort(values);
	}

}
