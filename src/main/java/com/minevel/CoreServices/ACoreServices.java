/*
 * Holds process-wide static state for the app: the context, a handler, the device id and the files
 * directory, set by init, plus app and push ids set later. It wraps the "GlobalSettings"
 * preferences, storing each value serialized and then encrypted through SecuredStorage.doEncrypt.
 * It also builds multipart bodies tagged with device metadata, and reports connectivity and
 * whether the app is in the foreground. init must run before the other methods, since nearly all
 * of them read applicationContext.
 */
package com.minevel.CoreServices;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class ACoreServices 
{
	protected static Context applicationContext;
	protected static Handler mMainThreadHandler;
	protected static String mAppId;
	protected static String  mPNId;
	protected static String deviceIdentifier;
	protected static String intFilesDir;
	
	public static void init(Context context) 
	{
		// Must be set before the device id lookup below, because that lookup reads this class's
		// preferences through applicationContext.
		applicationContext = context;
		deviceIdentifier = APSUtilities.deviceIdentifier(applicationContext);
		// A Handler built with no arguments binds to the looper of the thread that calls init.
		mMainThreadHandler = new Handler();
		// intFilesDir ends up as the absolute files path plus a trailing "/", or "" when the
		// context reports no files directory.
		if (context.getFilesDir() == null) 
		{
			intFilesDir = "";
		} else 
		{
			(new File(context.getFilesDir()+"/")).mkdirs();
			
			if(context.getFilesDir() == null || context.getFilesDir().getAbsolutePath() == null) 
			{
				intFilesDir = "";
			} else {
				intFilesDir = context.getFilesDir().getAbsolutePath()+"/";
			}
		}
	}
	
	public static Context getContext() {
		return applicationContext;
	}
	
	public static void setAppId(String _appId) {
		mAppId = _appId;
	}
	
	public static String getAppID() {
		return mAppId;
	}
	
	public static void setPNId(String pnId) {
		mPNId = pnId;
	}
	
	public static String getPNId() {
		return mPNId;
	}
	
	
	
	public static Handler getMainThreadHandler() {
		return mMainThreadHandler;
	}
	
	public static String getUDID() {
		return deviceIdentifier;
	}
	
	/**
	 * An empty stored string means nothing is saved, and defaultval is returned. Otherwise the
	 * value is decrypted and deserialized, and any failure deletes the entry so later calls fall
	 * back to the default.
	 */
	public static String getDataBackupAppId(Context context, String defaultval) {
		try {
			String str = (context.getSharedPreferences("GlobalSettings", 0)).getString("databackupappid","");
			if (!str.equals("")) defaultval = (String) ObjectSerializer.deserialize(SecuredStorage.doEncrypt(false, str));
		} catch (Exception e) {
			(context.getSharedPreferences("GlobalSettings", 0)).edit().remove("databackupappid").commit();
		}
		return defaultval;
	}
	public static boolean deviceIsTablet() {
		return applicationContext.getResources().getBoolean(R.bool.isTablet);
	}
	
	public static Set<String> getKeysSharedPreferences() {
		return applicationContext.getSharedPreferences("GlobalSettings", 0).getAll().keySet();
	}
	
	public static void clearSharedPreferences() {
		applicationContext.getSharedPreferences("GlobalSettings", 0).edit().clear().commit();
	}
	
	/**
	 * A null object is ignored. If serialization or encryption fails, nothing is written and the
	 * error is swallowed.
	 */
	public static	void addToSharedPreferences(String key, Serializable object)
	{
		if (object != null)
		{
			try
			{
				(applicationContext.getSharedPreferences("GlobalSettings", 0)).edit().putString(key, SecuredStorage.doEncrypt(true, ObjectSerializer.serialize(object))).commit();
			}
			catch(Exception ex)
			{
				return;
			}
		}
	}
	
	/**
	 * Any entry that cannot be decrypted or deserialized is removed, so the caller gets defholder
	 * now and on every later read.
	 */
	public static Object getFromSharedPreferences(String key, Object defholder)
	{
		String str;
		try
		{
			str = (applicationContext.getSharedPreferences("GlobalSettings", 0)).getString(key, "");
			if (! str.equals("")) defholder = ObjectSerializer.deserialize(SecuredStorage.doEncrypt(false, str));
		}
		catch (Exception ex)
		{
			(applicationContext.getSharedPreferences("GlobalSettings", 0)).edit().remove(key).commit();
		}
		return defholder;
		
	}
	
	/**
	 * All removals go into one editor and are written with a single commit.
	 */
	public static void removeFromSharedPreferences(List<String> keys) {
		SharedPreferences.Editor editor = (applicationContext.getSharedPreferences("GlobalSettings", 0)).edit();
		for (String string : keys)
		{
			editor.remove(string);
		}
		editor.commit();
	}
	
	/**
	 * Builds multipart form-data pieces as byte arrays, each field followed by a boundary line, the
	 * last one closing the body.
	 * The caller's map is modified with device fields. Every value must be a String, otherwise the
	 * cast fails and the whole result is null.
	 */
	public static ArrayList<Object> postBuilder(HashMap<String,Object> serviceDataBlocking) 
	{
		
		ArrayList<Object> paramsBlocker = new ArrayList<Object>();
		
		if(serviceDataBlocking != null)
		{
			try {
			
				paramsBlocker.add(("--" + Constants.boundary + "\r\n").getBytes("UTF-8"));
				// The presence of a "pushid" key decides which id is sent as appId: the push id if
				// it is present, the app id otherwise.
				if(serviceDataBlocking.containsKey("pushid"))
				{
					serviceDataBlocking.put("appId", mPNId);
				} else
				{
					serviceDataBlocking.put("appId", mAppId);
				}
				serviceDataBlocking.put("udid", deviceIdentifier);
				// Unix time in whole seconds, stored as a string because every value is later cast
				// to String.
				serviceDataBlocking.put("timestamp",System.currentTimeMillis() / 1000L+"");
				serviceDataBlocking.put("timezone", getTimezone());
				// "3" = phone, "4" = tablet
				serviceDataBlocking.put("platform", deviceIsTablet() == false ? "3" : "4");
				serviceDataBlocking.put("device", Build.MODEL.contains(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL); 
				serviceDataBlocking.put("os",Build.VERSION.RELEASE);
				String carrierName = ((TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
				// The carrier field is added only when the network operator name is non-empty.
				if(carrierName != null && carrierName.length() > 0)serviceDataBlocking.put("carrier", carrierName);
				// HashMap iteration order is unspecified, so the order of the fields in the body
				// is not fixed.
				Iterator<String> iter = serviceDataBlocking.keySet().iterator();
				String cur;
	            while ( iter.hasNext() ) 
	            {
	            	
	            	cur = iter.next();
	                String curContent = (String) serviceDataBlocking.get(cur);
	            	// Each field adds three pieces: its header, its value and a separator
	            	// boundary. For a single field "a"="1" the list is the opening boundary, the
	            	// header for "a", "1" and a separator, and that separator is then replaced by
	            	// the closing one.
	            	paramsBlocker.add(("Content-Disposition: form-data; name=\"" + cur + "\"\r\n\r\n").getBytes("UTF-8"));
	            	paramsBlocker.add(curContent.getBytes("UTF-8"));
	            	paramsBlocker.add(("\r\n--" + Constants.boundary + "\r\n").getBytes("UTF-8"));
	            	
	            }
	            // The last boundary closes the body.
	            paramsBlocker.set(paramsBlocker.size() - 1, ("\r\n--" + Constants.boundary + "--\r\n").getBytes("UTF-8"));
			}catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
	      
    
		// The opening boundary is always added for a non-null map, so the list is empty only when
		// the input was null, and that case returns null.
		if(paramsBlocker.size() == 0) paramsBlocker = null;
		
		return paramsBlocker;
	}
	
	/**
	 * The "Z" pattern is formatted in the formatter's default zone, so the result is the device's
	 * own offset, such as "+0100"; the GMT calendar only supplies the current instant.
	 */
	public static String getTimezone()
	{
		Calendar cz = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = cz.getTime();
		DateFormat date = new SimpleDateFormat("Z",Locale.getDefault());
		return date.format(currentLocalTime);
	}
	
	public static boolean internetConnected()
	{
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
	public static boolean isHostReachable(String link)
	{
		// Links not starting with "http" count as reachable without any check; http and https
		// links depend on an active connected network.
		if (!link.startsWith("http")) return true;
		return internetConnected();
	}
	
	/**
	 * Walks the running tasks in the order returned and stops at the first one whose top activity
	 * belongs to this package. Index 0 gives ACTIVE, a later index gives BACKGROUNDED, and no
	 * match gives CLOSED with a null top activity.
	 */
	public static AppState checkAppState(Context context) 
		{ // 0 = Active, 1 = Backgrounded, 2 = Closed
			int state = AppState.CLOSED;
			ComponentName topActivity = null;
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
			for(int i=0;i < tasks.size();i++) 
			{
				ActivityManager.RunningTaskInfo task = tasks.get(i);
				if(task.topActivity.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString())) 
				{
					if(i == 0) 
					{
						state = AppState.ACTIVE;
					} else 
					{
						state = AppState.BACKGROUNDED;
					}
					topActivity = task.topActivity;
					break;
				}
			}
			return new AppState(state, topActivity);
		}
	

}
