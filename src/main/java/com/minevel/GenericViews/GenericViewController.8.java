package com.minevel.GenericViews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.Log;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Utilities.VimeoPlayer;
import com.minevel.Views.CustomMenu;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class GenericViewController  extends RelativeLayout  implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {
	public ArrayList<HashMap<String, Object>> elements;//list of items to be displayed (array of elements)
	public MainActivity parentActivity;
	public HashMap<String, Object> configs = null;// configurations of the view
	LocalContentSource cs;//handles connection with various data sources
	ArrayList<HashMap<String, Object>> sections;//the external settings of the section
	HashMap<String, Object> parentElement = null;//an element reference to the parent element (for child config default settings)
	HashMap<String, Object> elementFavorite;//element to add to favorites in preference to the parent element
	public boolean firstRun = true;//whether the child view still has to be laid out for the first time
	public String avi;//page identifier recorded in the session's page views
	public int selectedItem=-1;//currently selected element index (currently used to trigger remove or add to favorite list)
	
	View childView;//handler for the child view according to spec param inside externals
	float currentAlpha =1;//used when changing opacity for the view: added Alpha to be retrieved so that it doesn't use the view alpha which might be different - which makes blend and unblend fail
	public CustomMenu mMenu = null;//handler for overflow menu

	long latestBackgroundEntry = -1;//the latest registered time the app got in the background
	public AdManager adManager = null;
	
	RelativeLayout navigationBarLayout;//handler for the navigation bar layout (sometimes it needs to be moved with bring to front)

  //music playing
  public void amq_d_m_i_l_(ArrayList<String> args){
    HashMap<String, Object> song = new HashMap<String, Object>();
    song.put("n",args.get(0));
    song.put("d",args.get(1));
    song.put("m",args.get(2));
    song.put("i",args.get(3));
    // Expects at least five arguments. A null fifth one is stored as "".
    song.put("itms",(args.get(4) != null ? args.get(4) : ""));
    GlobalSettings.mediaController.addSong(song);
  }
  public void am_d_m_i_l_(ArrayList<String> args){
    amq_d_m_i_l_(args);
	// Adding a song also reopens the audio manager.
	tmp(null);
  }
  
  public void amnpq_d_m_i_l_(ArrayList<String> args){
    amq_d_m_i_l_(args);
    GlobalSettings.mediaController.playLast();  	
  }
  public void amnp_d_m_i_l_(ArrayList<String> args){
    am_d_m_i_l_(args);
    GlobalSettings.mediaController.playLast();
  }
  public void tmp(ArrayList<String> args){
    // Only one audio manager exists at a time. Any shown one is dismissed before a new one is
    // created.
    if (GlobalSettings.audioManager != null){
      GlobalSettings.audioManager.dismiss();
      GlobalSettings.audioManager = null;
    }
    GlobalSettings.audioManager = new AudioManager(parentActivity);
    GlobalSettings.audioManager.show();
  }
  public void prev(ArrayList<String> args){
    GlobalSettings.mediaController.playPrevious();
  }
  public void next(ArrayList<String> args){
    GlobalSettings.mediaController.playNext();
  }
  public void mpclr(ArrayList<String> args){
    GlobalSettings.mediaController.removeAllSongs();
  }
  public void play(ArrayList<String> args){
    GlobalSettings.mediaController.togglePlay();
  }

  //changing alpha of the view whenever possible
  @SuppressWarnings("deprecation")
  public void setalpha_d_(ArrayList<String> args) {
    // The animation starts from currentAlpha rather than the view alpha. Arguments are the target
    // alpha and the duration in seconds, so "0.5" and "0.3" fade to half over 300 ms.
    AlphaAnimation animation = new AlphaAnimation(currentAlpha,Float.valueOf(args.get(0)));
    animation.setDuration((int)(Float.valueOf(args.get(1))*1000));
    // Keeps the final alpha after the animation ends.
    animation.setFillAfter(true);
    this.startAnimation(animation);
    this.currentAlpha = Float.valueOf(args.get(0));
    if (this.currentAlpha == 0){
      this.setVisibility(View.GONE);
    }
    else{
      this.setVisibility(View.VISIBLE);
    }
  }

	public void setElementsAndContinue(ArrayList<HashMap<String, Object>> retrievedElements, ArrayList<HashMap<String, Object>> parsedSections){
		//pick information from arrays and leave the section of reading them:
	 elements = retrievedElements;
	   if (elements!=null){
	    processTagsArray(elements);//process tags
	    //add current element position to array:
	    for (int i = 0; i < elements.size();i++){
	        // Each element records its index after tag processing.
	        elements.get(i).put("listPosition",i);
	    }
	    
	    DebugClass.Log("Set new elements from LCS: "+elements.toString());
	    
	  }
	  if (parsedSections!=null){
	    sections = parsedSections;
	  }
	  else{//no section information is available: use a single section holding all elements
	    sections = new ArrayList<HashMap<String,Object>>();
	    HashMap<String, Object> temp = new HashMap<String,Object>();
	    // Without section data, a single section holds all elements.
	    temp.put("elementsCount",elements.size());
	    sections.add(temp);
	  }
	  // Sections are processed after elements and before configureChild.
	  processTagsArray(sections);//set config params
	  
	  configureChild();//configurations specific to each child
	  
	  //setup child:
	  if (childView != null){
	    childView.setVisibility(View.VISIBLE);
	    // The child is laid out and added to this layout only while firstRun is true. Adding a
	    // view that already has a parent throws.
	    if (firstRun){//first set parameters:
	      // With "nbtl" set to "yes", the child fills the layout and the navigation bar is brought
	      // to the front so it draws over the child.
	      if (getVarValueString(configs,configs,"nbtl","no").equals("yes")){
	        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
	        childView.setLayoutParams(layout);
	        childView.setId(R.id.childView);
	        this.addView(childView);
	        if (navigationBarLayout != null)
	          navigationBarLayout.bringToFront();
	      }
	      else{
	      RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
	      boolean leaveToTop=false;
	      boolean leaveToDown=false;
	      
	      boolean leavesToNavBar = false;
	      if (this.navigationBarLayout!=null)
	          leavesToNavBar=true;
	      
	      // An ad layout at the top takes precedence over the navigation bar for the top edge. An
	      // ad at the bottom (the "adp" default) takes precedence over the toolbar and the tab
	      // bar.
	      if (this.adManager!=null){
	        if (getVarValueString(configs,configs,"adp","bottom").equals("top")){
	          leaveToTop=true;
	        }
	        else
	          leaveToDown = true;
	      }
	      if (leaveToTop)
	        layout.addRule(RelativeLayout.BELOW,R.id.adwhirl_layout);
	      else if (leavesToNavBar)
	        layout.addRule(RelativeLayout.BELOW,R.id.myTitleBarLayout);
	      if (leaveToDown)
	        layout.addRule(RelativeLayout.ABOVE,R.id.adwhirl_layout);
	      else if (getVarValueString(configs,configs,"tlv","no").equals("yes") && this.mMenu != null){
	        layout.addRule(RelativeLayout.ABOVE,R.id.toolbar_layout);
	      }
	      else if (getVarValueString(configs,configs,"tbv","yes").equals("yes") && GlobalSettings.tabBarView != null){
	        layout.addRule(RelativeLayout.ABOVE,R.id.tabbar_layout);
	      }

	      childView.setLayoutParams(layout);
        childView.setId(R.id.childView);
	      this.addView(childView);
	      }
	    }
		refreshElements();
		// The content source is dropped once elements are shown.
		cs = null;//ask garbage collector to release this memory
	  }
	}

	@SuppressWarnings("deprecation")
  public void pv_(ArrayList<String> args){
	String video_path = args.get(0);
	if (video_path.contains("youtube")){
    Uri videoUri = Uri.parse(video_path);
    String videoID = videoUri.getQueryParameter("v");
    if (videoID != null && videoID.startsWith("-"))
      videoID = videoID.substring(1);

	  Intent i = new  Intent(Intent.ACTION_VIEW,  Uri.parse(args.get(0)));
    List<ResolveInfo> list = parentActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    
	  // If no app can open the link, the Play Store page is opened. If that fails too, an alert is
	  // shown.
	  if (list.size() == 0) {
	    try { 
        parentActivity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.google.android.youtube")));
      } catch (ActivityNotFoundException anfe) {
        alert_(new ArrayList<String>(Arrays.asList(localizedString("Please install YouTube application from the Play Store!"))));
      }
	  }
	  else{
	    parentActivity.startActivity(i);
	  }
	}
	else if (video_path.contains("vimeo")){
		  Intent i = new  Intent(parentActivity,VimeoPlayer.class);
		  i.putExtra("videoLink", video_path);
		  parentActivity.startActivity(i);
	}
	else{
      // Links that are neither YouTube nor Vimeo go to the built-in player under "videoLink".
      Intent i = new Intent(parentActivity, VideoPlayer.class);
      i.putExtra("videoLink", video_path);
      parentActivity.startActivity(i);
	    
	}
  }
  
  /**
   * Subclasses return false to turn off the refresh on returning from background.
   */
  public boolean shouldAutorefresh(){
    return true;
  }
  /**
   * Shared by all instances. While false, favorites changes only broadcast and never call
   * reloadData.
   */
  private static boolean shouldReloadOnAppear = false;
  public void enterBackground(){
    latestBackgroundEntry = System.currentTimeMillis();
    if (this.adManager != null){
      this.adManager.pauseAds();
    }
  }
  public void exitBackground(){
    // A value of -1 means enterBackground never ran, so both refresh and analytics are skipped.
    // Ads are resumed either way.
    if (latestBackgroundEntry != -1){
      //check if autorefreshed is set, refresh if necessary
      if (shouldAutorefresh()){
      // Minutes spent in background are compared with "ct", defaulting to the global cache
      // timeout. For example, 10 minutes away with ct 5 refreshes, but only if "roa" is "yes" and
      // the device is online.
      if ((((System.currentTimeMillis()-latestBackgroundEntry)/60000.0f) > getVarValueInteger(configs, configs, "ct", GlobalSettings.cacheTimeout))
          && getVarValueString(configs,configs,"roa","no").equals("yes") &&
          UtilitiesClass.internetConnected()){
        refresh(null);
      }
      }
      trackAnalytics();
    }
    if (this.adManager != null){
      this.adManager.resumeAds();
    }
  }
  public void trackAnalytics(){
    // "logpv" defaults to "yes". The page is recorded in the session even when no analytics
    // service is set or the title is missing.
    if (getVarValueString(configs,configs,"logpv","yes").equals("yes")){
      GlobalSettings.currentSession.addPages(avi);
      if (GlobalSettings.analytics != null && configs.get("title") != null){
        if (GlobalSettings.analytics.equals("flurry")){
          FlurryAgent.onPageView();
          FlurryAgent.logEvent(configs.get("title").toString());
        }
        else if (GlobalSettings.analytics.equals("google")){
          // The page path is "/" followed by the title.
          GlobalSettings.googleTracker.trackPageView("/"+Uri.parse(configs.get("title").toString()));
        }
      }
    }
  }
  public void analyticsReceived(ArrayList<String> args){
  }
  
  
  //favorites section
  
  public void addElementToFavorites(HashMap<String, Object> element,String category, String key, String type, boolean alert, boolean toggle, boolean increment){
	  // Empty strings become null here so that "" from the string-argument wrappers means "not
	  // given". This drives both the category fallback and the key matching below.
	  if (category != null && category.equals(""))
	    category = null;
	  if (key != null && key.equals(""))
      key = null;
	  if (type != null && type.equals(""))
      type = null;
	  
	  // Favorites live under "appc_favs" plus the category. If no category is given, the element's
	  // "cat" is used, so an element without "cat" goes to plain "appc_favs".
	  String categoryName = "appc_favs"+((category == null) ? getVarValueString(element, element, "cat", "") : category);
	//get favorites for category:
	  ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
	  //check if the element is already in favorites (itm and key match)
	  boolean alreadyFavd = false;
	  int favIndex = 0;
	  for (int i = 0; i < favs.size(); i++){
	    HashMap<String, Object> favEntry = (HashMap<String, Object>)favs.get(i);
	    // An entry matches when both have an "itm" and the two are equal as strings, and either
	    // the stored entry has no "appc_favs_key" or its key equals the given one. A stored entry
	    // without a key therefore matches any key, while a null given key never matches a keyed
	    // entry.
	    if (favEntry.get("itm") != null && element.get("itm") != null && getString(favEntry, "itm").equals(getString(element, "itm")) && 
	        ((favEntry.get("appc_favs_key") != null && key != null && getString(favEntry, "appc_favs_key").equals(key)) || favEntry.get("appc_favs_key") == null)
	       ){
	      alreadyFavd = true;
	      favIndex = favs.indexOf(favEntry);
	      break;
	    }
	  }
	  if (alreadyFavd){
	    if (alert){
	      ArrayList<String> alertString = new ArrayList<String>();
	      alertString.add(getVarValueLocalizedString(configs, configs, "favat", "Item already in your favorites list!"));
        alert_(alertString);
	    }
	    // Increment wins over toggle. If increment is asked for but the element has no "qt", the
	    // toggle branch runs instead.
	    if (increment && !getVarValueString(element, element, "qt", "").equals("")){
	      //add a positive quantity to the current one:
	        HashMap<String,Object> favEntry = (HashMap<String, Object>)favs.get(favIndex);
	        float newValue = 0;
	        // If either quantity fails to parse, newValue stays 0 and "qt" is written as "0".
	        try{
	          newValue = getVarValueFloat(favEntry, favEntry, "qt", 0)+getVarValueFloat(element, element, "qt", 0);
	        }catch(Exception e){}
	        // The pattern has qtdec optional decimals. For example, qtdec 2 gives "#.##", so "2.5"
	        // plus "1.25" is stored as "3.75" and 4.0 as "4". The quantity is stored as a string,
	        // not a number.
	        String format = "#";
	        if (getVarValueInteger(element, element, "qtdec", 0) > 0){
	          format += ".";
	          for (int i=0;i < getVarValueInteger(element, element, "qtdec", 0);i++){
	            format += "#";
	          }
	        }
	        favEntry.put("qt",new DecimalFormat(format).format(newValue));
	        ACoreServices.addToSharedPreferences(categoryName, favs);
	        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
	        if (shouldReloadOnAppear){
	          reloadData();
	        }
	    }
	    else if (toggle){
	      //toggle:
	        //remove:
	      favs.remove(favIndex);
	      ACoreServices.addToSharedPreferences(categoryName, favs);
	      LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
	      if (shouldReloadOnAppear){
	        reloadData();
	      }
	    }
	  
	  }
	  else{
	    // containsKey keeps any key or type the element already carries, even a null one. The
	    // caller's map itself is changed and stored.
	    if (!element.containsKey("appc_favs_key"))
	        element.put("appc_favs_key", key);
	    if (!element.containsKey("appc_favs_type"))
          element.put("appc_favs_type", type);
	    //add to list:
	    favs.add(element);
	    ACoreServices.addToSharedPreferences(categoryName, favs);
	    if (alert){
	      ArrayList<String> alertString = new ArrayList<String>();
	      alertString.add(getVarValueLocalizedString(configs, configs, "favt", "Item added to favorites!"));
        alert_(alertString);
	    }
	    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
	    if (shouldReloadOnAppear){
        reloadData();
      }
	  }
  }
  
  public void favel_c_k_t_a_t_i_(ArrayList<String> args){
    // Arguments are index, category, key, type, alert, toggle and increment. Flags are true only
    // when "1". An index at or past the end is only logged.
    if (elements.size() < Integer.parseInt(args.get(0))+1){
    	DebugClass.Log( "Index exceeds number of elements");
    }
    else{
      //get the item from elements array corresponding to the index
      addElementToFavorites(elements.get(Integer.parseInt(args.get(0))),args.get(1),args.get(2),args.get(3),args.get(4).equals("1"),args.get(5).equals("1"),args.get(6).equals("1"));
    }
  }
  public void favac_k_t_a_t_i_(ArrayList<String> args){
    for (int i = 0; i < elements.size();i++)
    addElementToFavorites(elements.get(i),args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
  }
  public void favc_k_t_a_t_i_(ArrayList<String> args){
  	if (parentElement == null && elementFavorite == null){
    	DebugClass.Log( "Nothing to add to favorites!");
    }
    else{
      // elementFavorite takes precedence over parentElement.
      if (elementFavorite != null)
      addElementToFavorites(elementFavorite,args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
      else
      addElementToFavorites(parentElement,args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
    }
  }
  public void favc_a_(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","",args.get(1),"0","0")));
  }
  public void favc_(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","","1","0","0")));
  }
  public void fav(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList("","","","1","0","0")));
  }
  public void favpac_k_pt_t_lt_a_t_i_(ArrayList<String> args){
    // The parent or favorite element is added first with type args[2]. Each list element then gets
    // args[3], except the last, which gets args[4]. If the list is empty, only the parent is
    // added.
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),args.get(2),args.get(5),args.get(6),args.get(7))));
    for (int i = 0; i < elements.size();i++){
      addElementToFavorites(elements.get(i),args.get(0),args.get(1),((i == elements.size()-1)?args.get(4):args.get(3)),args.get(5).equals("1"),args.get(6).equals("1"),args.get(7).equals("1"));
    }
  }
  public void favel_c_a_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),"","",args.get(2),"0","0")));
  }
  public void favel_c_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),"","","1","0","0")));
  }
  public void favel_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","","","1","0","0")));
  }
  public void favel(ArrayList<String> args){
    if (selectedItem == -1)
      DebugClass.Log( "No currently selected element!");
    else
      favel_(new ArrayList<String>(Arrays.asList(String.valueOf(selectedItem))));
  }
  public void fav_n_c_k_t_a_t_i_(ArrayList<String> args){
    //(item,name,category,key,type,alert,toggle,increment)
    HashMap<String, Object> element = new HashMap<String, Object>();
    element.put("n",args.get(1));
    element.put("itm",args.get(0));
    addElementToFavorites(element,args.get(2),args.get(3),args.get(4),args.get(5).equals("1"),args.get(6).equals("1"),args.get(7).equals("1"));
  }
  
  //removing from favorites
  public void rfavsel(ArrayList<String> args){
    if (selectedItem == -1)
      DebugClass.Log( "No selected item!");
    else{
      //get selected item and run rfav_k_c_dk_:
      HashMap<String, Object> element = elements.get(selectedItem);
      // The caller's list is cleared and reused as the argument list. The key defaults to "any" so
      // that an element without a key still matches.
      args.clear();
      args.add(getVarValueString(element,element,"itm",""));
      args.add(getVarValueString(element,element,"appc_favs_key","any"));
      args.add(getVarValueString(element,element,"cat",""));
      args.add("");
      rfav_k_c_dk_(args);
    }
  }
  public void rfavall(ArrayList<String> args){
    // With an empty category this clears only the plain "appc_favs" list, not the other
    // categories.
    rfav_(new ArrayList<String>(Arrays.asList("any","any","","")));
  }
  
  //internal IAP favorites:
  public void favitem_(ArrayList<String> args){
    try{
      //parse the item from json:
      Gson gson = new Gson();
      // On any parse or add failure the error is only logged and nothing further is added.
      HashMap<String, Object> item = gson.fromJson(args.get(0), HashMap.class);
      addElementToFavorites(item,"","","",false,false,false);
    }
    catch(Exception e){
      DebugClass.Log( "Error favitem: "+Log.getStackTraceString(e));
    }
  }
  public void favitems_(ArrayList<String> args){
    try{
      //parse the items from json:
      Gson gson = new Gson();
      // Each parsed object is copied into a HashMap before being added.
      ArrayList<StringMap<String>> items = gson.fromJson(args.get(0), ArrayList.class);
      if (items.size() > 0){
        for (int i = 0; i < items.size(); i++){
          StringMap<String> item = items.get(i);
          addElementToFavorites(new HashMap<String, Object>(item),"","","",false,false,false);
        }
      }
      else
        return;
    }
    catch(Exception e){
      DebugClass.Log( "Error favitems: "+Log.getStackTraceString(e));
    }
  }
  
  @SuppressWarnings("unchecked")
  public void decrementFavsWithItm_key_withValue(String itm, String decrementKey, float value){
    DebugClass.Log("Decrementing items with itm:"+itm+" key:"+decrementKey+" value:"+value);
    Set<String> prefsKeys = ACoreServices.getKeysSharedPreferences();
    for (String categoryName : prefsKeys) {
      // Every preferences key containing "appc_favs" is treated as a favorites category.
      if (categoryName.contains("appc_favs")){
        DebugClass.Log( "Searching in category "+categoryName.replace("appc_favs",""));
        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
          //go through a copy of the favorites to find the ones to decrement
        ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String,Object>>(favs);
        for (int i = 0; i < temp.size(); i++){
          HashMap<String, Object> favEntry = (HashMap<String, Object>)temp.get(i);
          //check item and key:
          if (favEntry.get("itm").equals(itm) && favEntry.get("appc_favs_key").equals(decrementKey)){
          // decrement quantity -remove if it's 0
            if (favEntry.get("qt") != null){
              // If "qt" does not parse, newQt stays -value and the entry is removed whenever value
              // is at least 0. For example, qt "3" with value 1 becomes "2", and with value 3 it
              // is removed.
              float newQt = 0 - value;
              try{
                newQt = Float.parseFloat((favEntry.get("qt") != null ? favEntry.get("qt").toString() : "0")) - value;
              }catch(Exception e){}
              if (newQt <= 0){
                DebugClass.Log("Found! Removing...");
                favs.remove(favEntry);
              }
              else{
                String format = "#";
                if (getVarValueInteger(favEntry, favEntry, "qtdec", 0) > 0){
                  format += ".";
                  for (int j=0;j < getVarValueInteger(favEntry, favEntry, "qtdec", 0);j++){
                    format += "#";
                  }
                }
                favEntry.put("qt",new DecimalFormat(format).format(newQt));
                DebugClass.Log( "Found! Decrementing...");
              }
            }
            else{
              //remove it
              favs.remove(favEntry);
              DebugClass.Log( "Found with no quantity! Removing...");
            }
            // Saved after each match, so earlier changes are already stored if a later entry
            // fails.
            ACoreServices.addToSharedPreferences(categoryName, favs);
          }
        }
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  public void rfav_k_c_dk_(ArrayList<String> args){
    //get favs and compare the key to given one:
    String categoryName = "appc_favs"+args.get(2);
    ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
    // Iterate over a copy because matching entries are removed from favs inside the loop.
    ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String,Object>>(favs);
    for (int i = 0; i < temp.size(); i++){
      HashMap<String, Object> favEntry = temp.get(i);
      //check item and key:
      if (((favEntry.get("itm") != null && getString(favEntry,"itm").equals(args.get(0)))  || args.get(0).equals("any")) && 
          ((favEntry.get("appc_favs_key") != null && getString(favEntry,"appc_favs_key").equals(args.get(1))) ||
              args.get(1).equals("any"))
          ){
        //remove from favs:
        favs.remove(favEntry);
        // A non-empty fourth argument is a key. Entries in every category with the same itm and
        // that key are decremented by the removed entry's quantity.
        if (!args.get(3).equals("")){
          //decrement the favs that might have the same value
          float qt = 0;
          try{
            qt = getVarValueFloat(favEntry, favEntry, "qt", 0);
          }catch(Exception e){}
          decrementFavsWithItm_key_withValue((favEntry.get("itm")!=null ? getString(favEntry,"itm") : ""), args.get(3), qt);
        }
      }
    }
    ACoreServices.addToSharedPreferences(categoryName, favs);
    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
    if (shouldReloadOnAppear){
      reloadData();
    }
  }
  public void rfav_c_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList(args.get(0),"any",args.get(1),"")));
  }
  public void rfavk_c_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList("any",args.get(0),args.get(1),"")));
  }
  public void rfav_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList(args.get(0),"any","","")));
  }
  public void rfavc_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList("any","any",args.get(0),"")));
  }
}
