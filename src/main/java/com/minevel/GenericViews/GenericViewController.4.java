package com.minevel.GenericViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.VideoView;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService.State;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenu.OnMenuItemSelectedListener;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map.Entry;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, OnMenuItemSelectedListener {
	
	public String avi;
	public int width;
	public HashMap<String,Object> configs = null;
	public HashMap<ImageView, ImageRequest> imgsToLoad;
	boolean networkError;
	public boolean firstRun = true;
	boolean lastSeenInLandscape;
	public WidgetViewController widgetParent = null;
	VideoView vv;
	ImageView splashScreen;
	Uri uri;
	boolean ignoreNavigationConfigs = false;
	private static boolean shouldReloadOnAppear = false;
	
	public CustomMenu mMenu = null;
	public boolean portraitAllowed = GlobalSettings.portraitAllowed;
	public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;
	public boolean activeView = true;
	RelativeLayout navigationBarLayout;
	public ArrayList<HashMap<String, Object>> elements;
	public MainActivity parentActivity;
	View childView;
	ArrayList<HashMap<String, Object>> buttons;
	
	
	//Pause, recycle images, recreate images, resume, etc
	public void onPause(boolean modal) {
		if (avi!=null) {
			// Drops this view's entry from the queued actions while it is paused.
			GlobalSettings.queuedActions.remove(avi);
		}
		// A modal pause leaves activeView true. Only a full pause marks the view inactive.
		if (!modal) {
			activeView=false;
			
		}
			enterBackground();

		
		if (childView!=null) {
			InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
		}
		if (vv!=null) vv.stopPlayback();
		if (this instanceof MapViewController) ((MapViewController)this).stopRequestLocation();
		
		// Saved so onResume can call viewRotated when the orientation changed while paused.
		lastSeenInLandscape=GlobalSettings.currentOrientationIsLandscape;
	}
	
	public void recycleImages() {
		if (imgsToLoad!=null) {
			for (Entry<ImageView, ImageRequest> img : imgsToLoad.entrySet()) {
				ImageView imageView = img.getKey();
				ImageRequest imgreq = img.getValue();
				
				// For requests with a positive leftCap, a TableLayout at index 0 of the background
				// layout is removed along with the images.
				if (imgreq.leftCap>0 && imgreq.backgroundLayout.getChildAt(0) instanceof TableLayout) {
					imgreq.backgroundLayout.removeViewAt(0);
				}
				
				if (imageView.getBackground()!=null) {
					// Clearing the callback drops the drawable's reference to this view before the
					// background is removed.
					imageView.getBackground().setCallback(null);
				    imageView.setBackgroundDrawable(null);
				} 
				imageView.setImageBitmap(null);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void restoreImages() {
		if (imgsToLoad!=null) {
			// Iterates a copy because eraseable requests are removed from imgsToLoad inside the
			// loop. They are reloaded this once and then left out of later restores.
			HashMap<ImageView, ImageRequest> temp = (HashMap<ImageView, ImageRequest>) imgsToLoad.clone();
			for (Entry<ImageView, ImageRequest> imgcnt : temp.entrySet()) {
				ImageRequest img = imgcnt.getValue();
				if (img.eraseable) imgsToLoad.remove(imgcnt.getKey());
				ImageManager.getInstance().getImage(img);
			}
		}
	}
	
	public void onResume() {
		activeView=true;
		if (vv!=null) {
			// Playback was stopped in onPause, so the URI is set again before starting.
			vv.setVideoURI(uri);
			vv.start();
		}
		
		GlobalSettings.currentView=this;
		
		if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()) {
			GlobalSettings.currentOrientationIsLandscape=true;
		} else {
			GlobalSettings.currentOrientationIsLandscape=false;
		}

		if (navigationBarLayout!=null) {
			if (GlobalSettings.mediaController.mState==State.Loading || GlobalSettings.mediaController.mState==State.Playing || GlobalSettings.mediaController.mState==State.Paused) {
				toggleEQWButton();
			}
		}
		
		// The tab bar is only driven by top-level views that have configs and do not ignore
		// navigation configs. "tbv" defaults to "yes".
		if (GlobalSettings.tabBarView!=null)
			if (configs!=null && !ignoreNavigationConfigs && widgetParent==null) {
				GlobalSettings.tabBarView.setCurrentView(this);
				if (getVarValueString(configs, configs, "tbv", "yes").equals("yes")) {
					GlobalSettings.tabBarView.setVisibility(View.VISIBLE);
				} else {
					GlobalSettings.tabBarView.setVisibility(View.GONE);
				}
			}

		if (this instanceof MapViewController) ((MapViewController)this).startRequestLocation();
		
		if (configs!=null) exitBackground();
		
		if (widgetParent==null && configs!=null) {
			// "paa" and "laa" fall back to the global portrait and landscape settings.
			if (getVarValueString(configs, configs, "paa", GlobalSettings.portraitAllowed?"yes":"no").equals("yes"))
				portraitAllowed=true;
			else
				portraitAllowed=false;
			
			if (getVarValueString(configs, configs, "laa", GlobalSettings.landscapeAllowed?"yes":"no").equals("yes"))
				landscapeAllowed=true;
			else
				landscapeAllowed=false;
			
			// If the config disallows both orientations, portrait is forced so at least one stays
			// allowed.
			if (!landscapeAllowed && !portraitAllowed) portraitAllowed=true;
			
			// orientation codes understood by UtilitiesClass.setOrientation: 0 any, 1 landscape, 2 portrait
			if (portraitAllowed && landscapeAllowed) {
				UtilitiesClass.setOrientation(parentActivity, 0);
				// Re-read after unlocking, since the screen may already be in either orientation.
				if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()) {
					GlobalSettings.currentOrientationIsLandscape=true;
				} else {
					GlobalSettings.currentOrientationIsLandscape=false;
				}
			} else if (!portraitAllowed) {
				// The flag is set here rather than measured, so the rotation check below already
				// sees the forced orientation.
				GlobalSettings.currentOrientationIsLandscape=true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (!landscapeAllowed) {
				GlobalSettings.currentOrientationIsLandscape=false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			}
		}
		
		if (navigationBarLayout!=null) {
			// lastSeenInLandscape starts false, so a view first shown in landscape also gets
			// viewRotated.
			if (lastSeenInLandscape!=GlobalSettings.currentOrientationIsLandscape) {
				viewRotated();
			}
		}
		
		if (GlobalSettings.tabBarView!=null) GlobalSettings.tabBarView.fitTabs();
		
		// Views inside a widget fit the menu to their own width, converted through
		// iPhoneXToAndroid. Other views use the full screen width.
		if (mMenu!=null) 
			if (widgetParent!=null)
				mMenu.fitItems(UtilitiesClass.iPhoneXToAndroid(width));
			else
				mMenu.fitItems(UtilitiesClass.getWidth());
		
		if (shouldReloadOnAppear) {
			reloadData();
		}
			
	}
	
	public void replacePadSettings() {
		if (configs!=null) {
			HashMap<String, Object> cfgTemp = new HashMap<String, Object>(configs);
			for (String key : cfgTemp.keySet() ) {
			    if (key.contains("pad") && !key.equals("padvt")) {
			    	// Each key containing "pad" is copied to the key without its first three
			    	// characters, so "padw" overrides "w", and the pad keys themselves stay.
			    	// Iterating a copy avoids changing the map being iterated. "padvt" is excluded
			    	// only for configs.
			    	configs.put(key.substring(3, key.length()),cfgTemp.get(key));
			    }
			}
		}
		if (elements!=null)
			for (HashMap<String, Object> element : elements) {
				HashMap<String, Object> elementTemp = new HashMap<String, Object>(element);
				for (String key : elementTemp.keySet() ) {
				    if (key.contains("pad")) {
				    	element.put(key.substring(3, key.length()), elementTemp.get(key));
				    }
				}	
			}
		
		if (buttons!=null) 
			for (HashMap<String, Object> button : buttons) {
				HashMap<String, Object> buttonTemp = new HashMap<String, Object>(button);
				for (String key : buttonTemp.keySet() ) {
				    if (key.contains("pad")) {
				    	button.put(key.substring(3, key.length()), buttonTemp.get(key));
				    }
				}	
			}
		
	}
	
	@Override
	public void failed() {
		networkError = true;
		networkUnavailable();
	}
	
	public void networkUnavailable() {
		// The placeholder is built only while firstRun is set. Otherwise a failure leaves the
		// shown content in place.
		if (firstRun) {
			if (GlobalSettings.startApp) parentActivity.hideSplashScreen();
			ScrollView sv = new ScrollView(parentActivity);
			sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			sv.setFillViewport(true);
			LinearLayout ll = new LinearLayout(parentActivity);
			ll.setBackgroundColor(Color.WHITE);
			ll.setOrientation(LinearLayout.VERTICAL);
			ImageView iv = new ImageView(parentActivity);
			iv.setImageBitmap(ImageUtilities.getLocal(new ImageRequest("clock.png")));
			TextViewCustomFont tv1 = new TextViewCustomFont(parentActivity);
			tv1.setCustomText("Network unavailable");
			tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
			tv1.setTextColor(Color.BLACK);
			TextViewCustomFont tv2 = new TextViewCustomFont(parentActivity);
			tv2.setCustomText("Please connect to the internet");
			tv2.setGravity(Gravity.CENTER_HORIZONTAL);
			tv2.setTextColor(Color.BLACK);
			
			ll.addView(iv);
			ll.addView(tv1);
			ll.addView(tv2);
			
			sv.addView(ll);
			
			if (GlobalSettings.tabBarView!=null && !ignoreNavigationConfigs) {
				GlobalSettings.tabBarView.setCurrentView(this);
				GlobalSettings.tabBarView.fitTabs();

				GlobalSettings.tabBarView.setVisibility(View.VISIBLE);
			}
			if (mMenu!=null) 
				if (widgetParent!=null)
					mMenu.fitItems(UtilitiesClass.iPhoneXToAndroid(width));
				else
					mMenu.fitItems(UtilitiesClass.getWidth());
			// Added last so it covers the view's existing children. The splash screen, if any, is
			// then raised above it.
			this.addView(sv);
			if (splashScreen!=null) splashScreen.bringToFront();
		}
	}
	
	/**
	 * Bubble sort that reorders the given list in place and returns that same list, or null for
	 * null. Each pass leaves the largest remaining item at the end, so j shrinks the scanned range
	 * by one per pass. Elements must be non-null, since they are unboxed for comparison.
	 */
	public static ArrayList<Integer> sortArrayList(ArrayList<Integer> listToSort) {
		if (listToSort==null) return null;
		boolean swapped = true;
		int j = 0;
		int tmp;
		while (swapped) {
		swapped = false;
		j++;
		for (int i = 0; i < listToSort.size() - j; i++) {
		if (listToSort.get(i) > listToSort.get(i + 1)) {
		// Swaps the two neighbours through the list itself. tmp takes the item at i, the next
		// remove(i) takes what was at i+1 and puts it back at i, and tmp goes in at i+1. For [5,
		// 3] this gives [3, 5].
		tmp = listToSort.remove(i);
		listToSort.add(i, listToSort.remove(i));
		listToSort.add(i + 1, tmp);
		swapped = true;
		}
		}
		}
		return listToSort;
	}
	
	//Returns a String from a HashMap or a default String
	public static String getVarValueString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		// Looks in hash first, then configs, then falls back to the default. When both arguments
		// are the same map only one lookup is done. Both maps must be non-null. Values come back
		// via toString, so non-string entries work too.
		return hash != configs ? (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)) : ((configs.get(text)!=null) ? getString(configs,text) : default_value);
	}
	
	public static String getVarValueStringLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;
		// In landscape the key is first tried with an "l" prefix. For "w" the order is "lw" in
		// hash, "lw" in configs, "w" in hash, "w" in configs, then the default. In portrait both
		// keys are the same.
		return hash != configs ? (hash.get(newText)!=null ? getString(hash, newText) : (configs.get(newText)!=null ? getString(configs,newText) : (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)))) : ((configs.get(newText)!=null) ? getString(configs,newText) : ((configs.get(text)!=null) ? getString(configs,text) : default_value));
	}
	
	public static String localizedString(String string) {
		// Returns the string unchanged when there is no locale table or no entry for it.
		if (GlobalSettings.localeStrings!=null && GlobalSettings.localeStrings.get(string)!=null)
			return GlobalSettings.localeStrings.get(string).toString();
		else
			return string;
	}
	
	public static String getVarValueLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		// The final value is localized, including the default.
		String result = hash != configs ? (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)) : ((configs.get(text)!=null) ? getString(configs,text) : default_value);
		
		return localizedString(result);
	}
	
	//Returns an array of Strings from a HashMap or default array
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getVarArrayString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		String result = hash != configs ? (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)) : ((configs.get(text)!=null) ? getString(configs,text) : default_value);
		// The limit of -1 keeps trailing empty parts, so "a::b::" gives [a, b, ""] and "" gives a
		// single empty string. A null default yields null rather than an empty list.
		ArrayList<String> outputArray = (result!=null) ? new ArrayList(Arrays.asList(result.split("::", -1))) : null;
		
		return outputArray;
	}
	
	//Returns an array of Strings from a HashMap or default localized array
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getVarArrayLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		String result = hash != configs ? (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)) : ((configs.get(text)!=null) ? getString(configs,text) : default_value);
		if (result!=null) {
			String resultsArray[] = result.split("::", -1);
			for (int i=0; i<resultsArray.length; i++) {
				resultsArray[i] = localizedString(resultsArray[i]);
			}
			return new ArrayList<String>(Arrays.asList(resultsArray));
		} else return null;
	}
	
	//Returns an array of Integers from a HashMap or default array
	public static ArrayList<Integer> getVarArrayInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, String default_value) {
		String result = hash != configs ? (hash.get(text)!=null ? getString(hash, text) : (configs.get(text)!=null ? getString(configs,text) : default_value)) : ((configs.get(text)!=null) ? getString(configs,text) : default_value);
		if (result!=null) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			String[] temp = result.split("::", -1);
			for (int i = 0; i < temp.length; i++) {
				// Empty parts are skipped, so "1::::2" gives [1, 2]. Any other non-numeric part
				// throws NumberFormatException.
				if (temp[i].length()>0) {
					list.add(Integer.parseInt(temp[i]));
				}
			}
			return list;
		} else return null;
	}
	
	//Returns an Integer from a HashMap or default int	
	public static int getVarValueInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
		return hash != configs ? (hash.get(text)!=null ? getInteger(hash, text,default_value) : (configs.get(text)!=null ? getInteger(configs,text,default_value) : default_value)) : ((configs.get(text)!=null) ? getInteger(configs,text,default_value) : default_value);
	}
	
	//Same as above, checks for landscape props
	public static int getVarValueIntegerLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
		String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;
		return hash != configs ? (hash.get(newText)!=null ? getInteger(hash, newText,default_value) : (configs.get(newText)!=null ? getInteger(configs,newText,default_value) : (hash.get(text)!=null ? getInteger(hash, text,default_value) : (configs.get(text)!=null ? getInteger(configs,text,default_value) : default_value)))) : ((configs.get(newText)!=null) ? getInteger(configs,newText,default_value) : ((configs.get(text)!=null) ? getInteger(configs,text,default_value) : default_value));
	}
	
	//Returns a Float from a HashMap or default float
	public static float getVarValueFloat(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, float default_value) {
		return hash != configs ? (hash.get(text)!=null ? getFloat(hash, text,default_value) : (configs.get(text)!=null ? getFloat(configs,text,default_value) : default_value)) : ((configs.get(text)!=null) ? getFloat(configs,text,default_value) : default_value);
	}
	
	//Same as above, rounds it for returning in ratio
	public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
		// The looked-up value, or the default, is scaled by ratioForImages and rounded: 10 with a
		// ratio of 1.5 gives 15.
		return Math.round(((hash != configs ? (hash.get(text)!=null ? getInteger(hash, text,default_value) : (configs.get(text)!=null ? getInteger(configs,text,default_value) : default_value)) : ((configs.get(text)!=null) ? getInteger(configs,text,default_value) : default_value))*GlobalSettings.ratioForImages));
	}
	
	//Same as above, checks for landscape props
	public static int getVarValueIntegerRatioLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value) {
		String newText = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + text;
		return Math.round(((hash != configs ? (hash.get(newText)!=null ? getInteger(hash, newText,default_value) : (configs.get(newText)!=null ? getInteger(configs,newText,default_value) : (hash.get(text)!=null ? getInteger(hash, text,default_value) : (configs.get(text)!=null ? getInteger(configs,text,default_value) : default_value)))) : ((configs.get(newText)!=null) ? getInteger(configs,newText,default_value) : ((configs.get(text)!=null) ? getInteger(configs,text,default_value) : default_value)))*GlobalSettings.ratioForImages));
	}
	
	//Same as above, uses the landscape ratio when in landscape
	public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String text, int default_value, boolean checkLandscape) {
		int result = (hash != configs ? (hash.get(text)!=null ? getInteger(hash, text,default_value) : (configs.get(text)!=null ? getInteger(configs,text,default_value) : default_value)) : ((configs.get(text)!=null) ? getInteger(configs,text,default_value) : default_value));
		// Only the current orientation decides which ratio is applied.
		if (GlobalSettings.currentOrientationIsLandscape)
			return Math.round((result)*GlobalSettings.ratioForImagesLandscape);
		else
			return Math.round((result)*GlobalSettings.ratioForImages);
	}
	
	//Returns a rounded Integer from in-ratio coordinates
	public static int getIntegerRatio(String value) {
		// Parses as a float before scaling, so "7.5" with a ratio of 2 gives 15. Non-numeric text
		// throws NumberFormatException.
		return Math.round(Float.parseFloat(value)*GlobalSettings.ratioForImages);
	}
	
	//Same as above, with an Integer parameter
	public static int getIntegerRatio(int value) {
		return Math.round(value*GlobalSettings.ratioForImages);
	}
	
	//Same as above, uses the landscape ratio when in landscape
	public static int getIntegerRatio(int value, boolean checkLandscape) {
		return (GlobalSettings.currentOrientationIsLandscape) ? Math.round((value)*GlobalSettings.ratioForImagesLandscape) : Math.round((value)*GlobalSettings.ratioForImages);
	}
	
	//Returns a String from a HashMap
	public static String getString(HashMap<String, Object> hash, String text) {
		return hash.get(text).toString();
	}
	//Returns an Integer from a HashMap
	public static int getInteger(HashMap<String, Object> hash, String text) {
		return getInteger(hash, text, 0);
	}
	//Same as above, with default int parameter
	public static int getInteger(HashMap<String, Object> hash, String text, int default_value) {
		String temp = hash.get(text).toString().trim();
		// The value is parsed as a float and rounded, so "2.5" gives 3 and "-2.5" gives -2. A
		// blank or whitespace-only value gives the default. A missing key throws, which is why
		// callers check get(text) first.
		return temp.length()>0 ? Math.round(Float.parseFloat(temp)) : default_value;
		
	}
	//Returns a Float from a HashMap
	public static float getFloat(HashMap<String, Object> hash, String text) {
		return getFloat(hash, text, 0.0f);
	}
	//Same as above with default float parameter
	public static float getFloat(HashMap<String, Object> hash, String text, float default_value) {
		String temp = hash.get(text).toString().trim();
		return temp.length()>0 ? Float.parseFloat(temp) : default_value;
		
	}
	
	public Object grabParent() {
		return parentActivity!=null ? parentActivity : null;
	}
	
}
