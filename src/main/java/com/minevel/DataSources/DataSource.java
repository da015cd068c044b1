/*
 * Fetches XML text for a DataRequest and hands it to the request's DataSourceDelegate, using a
 * local cache, asset files or HTTP. GetData shows the HUD chosen by the request and calls
 * queueJob. queueJob builds a Handler on the calling thread and submits a fetch Runnable to the
 * shared low-priority pool. The Runnable can add GPS coordinates, then either posts cached text or
 * fetches from a full URL, an asset, or the dispatch URL. It posts whatever XMLGetter returns. The
 * Handler reads the type of the posted object to choose between cache-hit, network and failure
 * handling, and calls the delegate and hides the HUD.
 */
package com.minevel.DataSources;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.CacheManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Views.HudManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSource {

	/**
	 * Both statics are set together on the first getInstance call, and queueJob submits to
	 * mThreadPool, so requests must go through an instance obtained from getInstance.
	 */
	private static DataSource instance = null;
	private static ExecutorService mThreadPool;
	
	public static DataSource getInstance(){
		if (instance == null){
			instance = new DataSource();
			// A cached pool reuses idle threads and starts new ones on demand, so several requests
			// can fetch at once; minimum priority lets the UI thread take precedence.
			mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					thread.setPriority(Thread.MIN_PRIORITY);
					return thread;
				}
			});
		}
		return instance;
	}
	
	/**
	 * Types of HUDs to show
	 * */
	public static enum APSHudType{
		kAPSHudTypeRegular,
		kAPSHudTypeNone,
		kAPSHudTypeSpinner
	}
	
	/**
	 * Cache policy
	 * */
	public static enum APSCachePolicy{
		kAPSCachePolicyRegular,
		kAPSCachePolicyPreferStored,
		kAPSCachePolicySkip
	}
	
	/**
	 * Data request class to read XML data with
	 * */
	public static class DataRequest{
		/**
		 * A value starting with "http" is fetched as a full URL, a path found in the app assets is
		 * read locally, and anything else is appended to the dispatch URL; a "dyn:" prefix
		 * switches to the getfile form of xUrl.
		 */
		public String resource = null;
		public String dynResource = null;
		/**
		 * String values become text form fields and byte[] values become JPEG parts in
		 * postBuilder; together with resource it is also the key for cache lookups and stores.
		 */
		public HashMap<String, Object> data = null;
		public boolean forceRefresh = false;
		public boolean sendLocation = false;
		public int accuracy = 2;
		public APSHudType hud = APSHudType.kAPSHudTypeRegular;
		public APSCachePolicy cache = APSCachePolicy.kAPSCachePolicyRegular;
		/**
		 * Stays -1 unless GetData shows a spinner, in which case it carries that spinner's id to
		 * the Handler so the same spinner is hidden.
		 */
		public int hudID = -1;
		public DataSourceDelegate delegate;
		public String hudText = "Loading";
		
		public DataRequest(){}
		
		public DataRequest(String resource){
			this.resource = resource;
		}
	}
	
	/**
	 * Start pulling data from resource
	 * */
	public void GetData(DataRequest request){
		// A request without a resource is dropped silently: no HUD, no job, and the delegate is
		// never called.
		if(request.resource == null){
			return;
		}
		
		if (request.hud == APSHudType.kAPSHudTypeRegular){
			HudManager.getInstance().showHud(request.hudText);
		}else if (request.hud == APSHudType.kAPSHudTypeSpinner){
			// The current milliseconds cut to an int serve as the spinner id, so concurrent
			// spinner requests normally get distinct ids.
			request.hudID = (int) System.currentTimeMillis();
			HudManager.getInstance().showSpinner(request.hudID);
		}
		
		queueJob(request);
	}
	
	/**
	 * The Handler is created without a Looper argument, so it binds to the thread that calls
	 * GetData; that thread needs a Looper (normally the main thread), and all delegate callbacks
	 * and HUD hiding run on it.
	 */
	@SuppressLint("HandlerLeak")
	private void queueJob(final DataRequest dataRequest) {
        // Receives the results from the worker thread and hands them to the request's delegate.
        final Handler handler = new Handler() {
        	
        	// Only network results are stored, and not when the policy is Skip or the cache
        	// database is not connected. They are stored under resource plus data, which already
        	// holds lat/long when location was added. The delegate gets the text before the HUD
        	// for the request's type is hidden.
        	public void connectionDidFinishLoading(DataRequest currentRequest, String result, boolean fromCache){
        		DebugClass.Log("Finished loading, data received: " + result);
        		
        		// add to cache
        		if (!fromCache){
        			if (currentRequest.cache != APSCachePolicy.kAPSCachePolicySkip && CacheManager.getInstace().dbNotConnected() == false){
        				DebugClass.Log("Added data to cache");
        				CacheManager.getInstace().updateFromCache(currentRequest.resource, currentRequest.data, result);
        			}
        		}
        		currentRequest.delegate.dataLoaded(result);
        		if (currentRequest.hud == APSHudType.kAPSHudTypeRegular){
        			HudManager.getInstance().hideHud();
        		}else if (currentRequest.hud == APSHudType.kAPSHudTypeSpinner){
        			HudManager.getInstance().hideSpinner(currentRequest.hudID);
        		}
        	}

        	// When the cache has a copy, the delegate receives dataLoaded with it and then failed
        	// as well, so a delegate can see both callbacks for one request.
        	public void didFailWithError(DataRequest currentRequest){
        		
        		
        		String cacheData = CacheManager.getInstace().hasCacheFor(currentRequest.resource, currentRequest.data);
        		if (cacheData != null && currentRequest != null && currentRequest.resource != null){
        			DebugClass.Log("Connection error. Loading from cache.");
        			currentRequest.delegate.dataLoaded(cacheData);
        		}
        		DebugClass.Log("Connection error.");
        		
        		currentRequest.delegate.failed();
       			if (currentRequest.hud == APSHudType.kAPSHudTypeRegular){
        			HudManager.getInstance().hideHud();
        		}else if (currentRequest.hud == APSHudType.kAPSHudTypeSpinner){
        			HudManager.getInstance().hideSpinner(currentRequest.hudID);
        		}
			}
        	
            @Override
            public void handleMessage(Message message) {
                // The message object holds the loaded XML, or null on failure
                if (message.obj != null && message.obj instanceof String){ // Getting data from cache
                	// data comes from cache
                	connectionDidFinishLoading(dataRequest, (String) message.obj, true);
                }else if (message.obj != null && message.obj instanceof byte[]){ // Getting data from server
                	// data comes from server
                	connectionDidFinishLoading(dataRequest, new String((byte[]) message.obj), false);
                }else{
	                // if did fail, check for cached data
	                
	                if (dataRequest != null && dataRequest.resource != null){
	                	// A failed fetch still returns a stored copy whatever forceRefresh or the
	                	// cache policy say; it is passed as fromCache so it is not written back.
	                	String cacheData = CacheManager.getInstace().getFromCache(dataRequest.resource, dataRequest.data);
	                	if (cacheData != null){
		                	// load from cache
		                	connectionDidFinishLoading(dataRequest, cacheData, true);
		                	return;
	                	}
	                }
	                
	                didFailWithError(dataRequest);         
                }
            }
        };
        
		
		final Runnable XMLDataFetcher = new Runnable() {
	        // Opening and closing the asset is the existence test; any IOException counts as
	        // absent and sends the request to the dispatch URL.
	        public boolean fileExistsinAssets(String path){
	    		try {
	    			InputStream istr = ACoreServices.getContext().getAssets().open(path);
	    			istr.close();
	    			return true;
	    		} catch (IOException e) {}
	    		return false;
	    	}

			public void run() {
				UtilitiesClass.Coordinates loc = null;
				
				if (dataRequest.sendLocation){
					// This HUD is shown during the GPS lookup even when the request asked for no
					// HUD or a spinner.
					HudManager.getInstance().showHud(dataRequest.hudText);
					loc = UtilitiesClass.getGPS(dataRequest.accuracy);
					// The request's own HUD hides only a regular one, so any other hides this here.
					if (dataRequest.hud != APSHudType.kAPSHudTypeRegular){
						HudManager.getInstance().hideHud();
					}
					DebugClass.Log( "Location found: " +  loc.getLatitude()  + " " + loc.getLongitude());
					
					// With no coordinates the user is asked to enable GPS, but the request still
					// goes ahead without lat/long; because sendLocation is true it also skips the
					// cache.
					if(loc.emptyCoordinates()){
						loc = null;
						ArrayList<String> data = new ArrayList<String>(
							Arrays.asList(GenericViewController.localizedString("Please enable at least one of your GPS services!"))
						);
						GlobalSettings.currentView.alert_(data);
					}
				}
				
				if(loc != null){
					// A fresh map leaves the caller's map untouched. Coordinates are stored as
					// Strings because postBuilder only sends String and byte[] values.
					HashMap<String, Object> newData = new HashMap<String, Object>();
					if (dataRequest.data != null){
						newData.putAll(dataRequest.data);
					}
					newData.put("lat", loc.getLatitude() + "");
					newData.put("long", loc.getLongitude() + "");
					dataRequest.data = newData;
				}
				
				String cachedData = CacheManager.getInstace().hasCacheFor(dataRequest.resource, dataRequest.data);
				// Cache is used only when not in test mode, not forced, not location-based, and a
				// copy exists; otherwise the request goes to the server even if a copy exists.
				if (!GlobalSettings.testMode && !dataRequest.forceRefresh && !dataRequest.sendLocation && cachedData != null){ // get from cache
	    			DebugClass.Log("Cache hit, loading data locally for: " + dataRequest.resource);
					Message message = Message.obtain();
		        	message.obj = cachedData;
	    			handler.sendMessage(message);
	    		}else{ // get from server
				
		    		// get from server
		    		if (dataRequest.resource.startsWith("http")){ // full URL request, getting from the web
		    			DebugClass.Log("Full URL request, processing from web: " + dataRequest.resource);
		    			// A non-null list means a multipart POST; null means a plain GET through
		    			// FileGrab. Passing a null URL makes XMLGetter use the request's resource
		    			// itself.
		    			ArrayList<byte[]> postValues = postBuilder(dataRequest);
		    			if (postValues != null){
		    				XMLGetter getter = new XMLGetter();
			    			Message message = Message.obtain();
			        	    message.obj = getter.executePost(dataRequest, null, postValues);
			        	    getter.cleanup();
			        	    handler.sendMessage(message);
		    			}else{
		    				XMLGetter getter = new XMLGetter();
			    			Message message = Message.obtain();
			        	    message.obj = getter.FileGrab(dataRequest, null);
			        	    getter.cleanup();
			        	    handler.sendMessage(message);
		    			}
		    		}else if (fileExistsinAssets(dataRequest.resource)){ // get it from file
		    			DebugClass.Log("Loading local file from: " + dataRequest.resource);
		    			XMLGetter getter = new XMLGetter();
		    			Message message = Message.obtain();
		    	    	message.obj = getter.FileGrab(dataRequest, null);
		    	    	getter.cleanup();	
		    	    	handler.sendMessage(message);
		    		}else{ // get it from dispatch url
		    			DebugClass.Log("Processing from web, using dispatch URL");
			    		StringBuilder url = new StringBuilder();
		    			// For example, resource "dyn:menu.xml" outside IML mode gives xUrl +
		    			// "?type=xaction&act=getfile&path=menu.xml&appid=" + the app id; test mode
		    			// uses this form even without the prefix.
		    			if ((GlobalSettings.testMode || dataRequest.resource.contains("dyn:")) && !GlobalSettings.isIML){
		    				url.append(GlobalSettings.xUrl + "?type=xaction&act=getfile&path=" + dataRequest.resource.replace("dyn:", "") + "&appid=" +ACoreServices.getAppID());	    				
		    			}else{
		    				url.append(GlobalSettings.dispatchUrl + dataRequest.resource);	    				
		    			}
		    			
		    			// The same builder as for full URLs decides POST versus GET here.
		    			final ArrayList<byte[]> postValues = postBuilder(dataRequest);
		    			DebugClass.Log("Dispatch URL: " + url.toString());
		    			if (postValues != null){
		    				XMLGetter getter = new XMLGetter();
			    			Message message = Message.obtain();
			    			message.obj = getter.executePost(dataRequest, url.toString(), postValues);
			    			getter.cleanup();
			        	    handler.sendMessage(message);
		    			}else{
		    				XMLGetter getter = new XMLGetter();
			    			Message message = Message.obtain();
			    			message.obj = getter.FileGrab(dataRequest, url.toString());
			    			getter.cleanup();
			        	    handler.sendMessage(message);
		    			}
		    		}
	    		}
			}
			
			// Builds a multipart/form-data body as a list of byte chunks, each field framed by the
			// boundary string; returns null when there is nothing to send or any step throws.
			public ArrayList<byte[]> postBuilder(DataRequest request){
				ArrayList<byte[]> postValues = new ArrayList<byte[]>();
				
				HashMap<String, Object> postData = null;
				if (request.data != null){
					// A copy, so appId, udata and the device fields never enter request.data,
					// which later keys the cache store in the Handler.
					postData = new HashMap<String, Object>(request.data);
				}
				// With no data and IML mode off, nothing is added, the list stays empty and
				// becomes null below, giving a GET.
				if (postData != null || GlobalSettings.isIML){
					try{
						if(postData == null){
							postData = new HashMap<String, Object>();
						}
						// The opening boundary; every part added below is followed by another
						// boundary, so parts sit between boundaries.
						postValues.add("--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8"));
						postData.put("appId", ACoreServices.getAppID());
						// User data is sent as one JSON string in "udata"; if JSON building
						// throws, the field is left out and the rest of the body is still built.
						if (GlobalSettings.userManager != null && GlobalSettings.userManager.userData != null){						
							try {
								JSONObject userDataObj = new JSONObject();
								Iterator<Map.Entry<String, Object>> it = GlobalSettings.userManager.userData.entrySet().iterator();
							    while (it.hasNext()) {
							        Map.Entry<String, Object> pairs = it.next();
							        userDataObj.put(pairs.getKey(), pairs.getValue());
							    }
								postData.put("udata", userDataObj.toString());
							} catch (JSONException e) {}
						}
						
						if (GlobalSettings.testMode){
							postData.put("testmode", "1");
						}
						
						postData.put("ver", GlobalSettings.appVersion);
						postData.put("udid", ACoreServices.getUDID());
						// Seconds since the epoch as a String.
						postData.put("timestamp", System.currentTimeMillis() / 1000 + "");
						postData.put("timezone", UtilitiesClass.getTimezone());
						// Tablets send "4", other devices "3".
						postData.put("platform", GlobalSettings.deviceIsTablet ? "4" : "3");
						postData.put("locale", GlobalSettings.locale);
						// The manufacturer is prefixed only when the model lacks it
						// (case-sensitive): manufacturer "Maker" with model "One" gives "Maker
						// One", while model "Maker One" is sent as is.
						postData.put("device", (Build.MODEL.contains(Build.MANUFACTURER)) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL);
						postData.put("os", Build.VERSION.RELEASE);
						// Because timestamp is always a String, at least one part is written, so
						// the final set below replaces a part's trailing boundary and never the
						// opening one.
						Iterator<String> it = postData.keySet().iterator();
						while (it.hasNext()){
							String key = it.next();
							// Values that are neither String nor byte[] are skipped without error.
							if (postData.get(key) instanceof String){
								String value = (String) postData.get(key);
								postValues.add(("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n" + "\r\n").getBytes("UTF-8")); 
								postValues.add(value.getBytes("UTF-8"));
								postValues.add("\r\n--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8"));
								DebugClass.Log( "Appended POST data: key = " +key + " |  value = " + value);
							}else if (postData.get(key) instanceof byte[]){
								// has image
								postValues.add(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"\r\n").getBytes("UTF-8"));
								postValues.add(("Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
								postValues.add((byte[]) postData.get(key));
								postValues.add("\r\n--0xKhTmLbOuNdArY\r\n".getBytes("UTF-8"));
								DebugClass.Log( "Appended POST image: key = " +key + ".jpg of size " + ((byte[]) postData.get(key)).length);
							}
						}
						// The last boundary closes the body.
						postValues.set(postValues.size() - 1, "\r\n--0xKhTmLbOuNdArY--\r\n".getBytes("UTF-8"));
						
					}catch (Exception e) {
					    // Any exception here gives null, so the caller falls back to a GET with no
					    // body at all.
					    e.printStackTrace();
					    return null;
					}
				}
				
				// Empty only when the block above was skipped, i.e. no data and IML mode off.
				if (postValues.size() == 0){
					postValues = null;
				}
				return postValues;
			}
		};   
		// Only one job is submitted per call; its results return through the Handler built above.
		mThreadPool.submit(XMLDataFetcher);
    }
}
