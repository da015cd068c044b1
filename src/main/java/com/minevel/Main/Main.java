/*
 * Launcher activity that turns the bundled main.xml settings into global app settings, shows a
 * splash image, and then hands off to the app's first screen. onCreate records device facts in
 * GlobalSettings and calls loadMain_, which parses the cfg and e elements, picks and shows the
 * splash, and either starts DataBackupService or calls startApp directly. When the backup service
 * is used, startApp runs later, once the registered receiver gets the restore broadcast. startApp
 * builds the launch intent and gets the shared params, either from preferences or through a
 * DataSource request that calls back into dataLoaded. configureStuff then sets up user adapters,
 * analytics, ad and reminder settings, starts the prepared intent and finishes; parsedInfo,
 * parsedElement and intent must already be set by the earlier steps when it runs.
 */
package com.minevel.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.UserManager.FacebookUserManagerAdapter;
import com.minevel.UserManager.FacebookUtils;
import com.minevel.UserManager.TwitterUserManagerAdapter;
import com.minevel.UserManager.UserManager;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.ViewsCustomFont.CheckSpecialCharacters;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.twitter.android.Twitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Acts as the delegate of the params request made in startApp, so a downloaded params file comes
 * back through dataLoaded on this instance.
 */
public class Main extends FragmentActivity implements DataSourceDelegate {

	/**
	 * Built by startApp and only launched at the end of configureStuff, so it must exist before
	 * configureStuff runs.
	 */
	private Intent intent;
    /**
     * First cfg element of main.xml; almost every app-wide setting below is read from it.
     */
    private HashMap<String, Object> parsedInfo;
    /**
     * First e element of main.xml; startApp reads the first view's type and parameter file from
     * it.
     */
    private HashMap<String, Object> parsedElement;
    /**
     * Stays null when no splash was built; finish checks for that before releasing its images.
     */
    private ImageView splashScreen;
    
    /**
     * Waits for the restore-finished broadcast that loadMain_ relies on when it starts
     * DataBackupService instead of calling startApp itself.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is stored before startApp, so later launches take the direct startApp
            // branch in loadMain_ and skip the backup service.
            ACoreServices.addToSharedPreferences("datarestored", "true");
            startApp();
        }
    };

    
    
    //---------------------------------------------------------------------------------------------------------------
    //----------------------------------------------- LIFE CYCLE ----------------------------------------------------
    //---------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 a runtime receiver must state whether it is exported; registering before
        // loadMain_ means the broadcast from the service started there can't arrive before the
        // receiver exists. onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, new IntentFilter("com.minevel.DataBackup.receiver"), RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, new IntentFilter("com.minevel.DataBackup.receiver"));
        
		GlobalSettings.DEBUG = GlobalSettings.DebugType.Live;
		APCPushNotifications.setDebugEnabled(false);
		// These globals are rebuilt on every create, so queued actions and active views always
		// start empty.
		GlobalSettings.connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        GlobalSettings.display = getWindowManager().getDefaultDisplay();
		GlobalSettings.queuedActions = new HashMap<>();
        GlobalSettings.activeViews = new HashMap<>();
        
        GlobalSettings.currentSession = new MinevelSession();
        
        
        // MusicService is started only when no controller exists; if one is already loading or
        // playing, its notification is refreshed with the stored artist, song and state name
        // instead.
        if(GlobalSettings.mediaController == null) {
        	GlobalSettings.musicServiceIntent = new Intent(this, MusicService.class);
        	startService(GlobalSettings.musicServiceIntent);
        }else if(GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing)
        	GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
        
        
        GlobalSettings.hasMultitouch = this.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
        
        // Both sizes are -1 only before the first create, so the original orientation is recorded
        // once. Example: 1280 wide by 720 high gives 0, 720 by 1280 gives 90.
        if(GlobalSettings.mainWidth == -1 && GlobalSettings.mainHeight == -1){
			if(UtilitiesClass.getWidth()  >  UtilitiesClass.getHeight())
				GlobalSettings.originalOrientation = 0;
			else
				GlobalSettings.originalOrientation = 90;
		}
        
        // Unlike originalOrientation, the current sizes are refreshed on every create.
        GlobalSettings.mainWidth = UtilitiesClass.getWidth();
        GlobalSettings.mainHeight = UtilitiesClass.getHeight();

        // The resource value can still be cleared later by the config's andpad key.
        GlobalSettings.deviceIsTablet = getResources().getBoolean(R.bool.isTablet);
        GlobalSettings.testMode = isTestMode();

        // In test mode parsing does not start here; it waits for an explicit loadMain_ call whose
        // params name the file to read.
        if(GlobalSettings.testMode)
        	return;
        
        loadMain_(null);
        
	}
    
    private boolean isTestMode() {
    	return false;
    }
    
    @SuppressWarnings("deprecation")
	public void loadMain_(ArrayList<String> params) {
    	
		// Stays empty when the file can't be read, so the parser then receives empty text.
		String XMLContents="";
		XMLGetter xmlGetter = new XMLGetter();
		// Test mode reads the file named by the first param; normal runs always read main.xml.
		if(GlobalSettings.testMode){
			if(params == null || params.get(0) == null)
				XMLContents = "";
			else{
				byte[] content = xmlGetter.FileGrab(new DataSource.DataRequest(params.get(0)), null);
                if(content!=null)
                    XMLContents = new String(content);
                else
                    XMLContents = "";
			}
		}
		else{
			byte[] content = xmlGetter.FileGrab(new DataSource.DataRequest("main.xml"), null);
            if(content!=null)
                XMLContents = new String(content);
            else
                XMLContents = "";
		}

		// Only cfg and e tags are collected, and the first of each is taken below.
		HashMap<String, Object> contents = xmlGetter.XMLParse("main.xml", XMLContents, new ArrayList<String>(Arrays.asList("cfg", "e")));
        xmlGetter.cleanup();
		parsedInfo = UtilitiesClass.getWrapper(contents,"cfg").get(0);
        parsedElement = UtilitiesClass.getWrapper(contents, "e").get(0);
        
        GlobalSettings.currentView = null;
        // Push is on by default: apn is true when the key is missing or equals "yes".
        GlobalSettings.apn = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "apn", "yes").equals("yes");
        
        // The app id must be set before it is copied into preferences here and reused by setPNId
        // further down.
        ACoreServices.setAppId(UtilitiesClass.grabValue(parsedInfo, "id"));
        ACoreServices.addToSharedPreferences("databackupappid", ACoreServices.getAppID());
        GlobalSettings.userApiEndpoint = UtilitiesClass.grabValue(parsedInfo, "uapi");
        GlobalSettings.commentsApiEndpoint = UtilitiesClass.grabValue(parsedInfo, "capi");

        GlobalSettings.appName = UtilitiesClass.grabValue(parsedInfo, "name");
        //add appname to shared preferences
        ACoreServices.addToSharedPreferences("appName", GlobalSettings.appName);
        GlobalSettings.appUrl = UtilitiesClass.grabValue(parsedInfo, "andurl");
        GlobalSettings.appVersion = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "ver", "1");
        GlobalSettings.appDescription = UtilitiesClass.grabValue(parsedInfo, "desc");
        GlobalSettings.imageSentinel = UtilitiesClass.grabValue(parsedInfo, "isent");
        GlobalSettings.remoteSentinel = UtilitiesClass.grabValue(parsedInfo, "rsent");
        GlobalSettings.isIML = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "isiml", "no").equals("yes");
        GlobalSettings.dispatchUrl = UtilitiesClass.grabValue(parsedInfo, "durl");
        GlobalSettings.xUrl = UtilitiesClass.grabValue(parsedInfo, "xurl");
        ACoreServices.addToSharedPreferences("xUrl", GlobalSettings.xUrl);
        // A missing ct gives a 10 cache timeout and a missing t a 0 splash timeout; a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        GlobalSettings.cacheTimeout = !(UtilitiesClass.grabValue(parsedInfo, "ct").equals("")) ? Integer.parseInt(UtilitiesClass.grabValue(parsedInfo, "ct")) : 10;
        GlobalSettings.splashTimeout = !(UtilitiesClass.grabValue(parsedInfo, "t").equals("")) ? Integer.parseInt(UtilitiesClass.grabValue(parsedInfo, "t")) : 0;
       
        // Locale priority is the stored appc_locale, then the config's locale, then the device
        // language. Example: nothing stored and locale "fr" in the config gives "fr".
        String currentLocale;
        if(!((String) ACoreServices.getFromSharedPreferences("appc_locale", "")).equals(""))
        	currentLocale = (String) ACoreServices.getFromSharedPreferences("appc_locale", "");
        else if(!UtilitiesClass.grabValue(parsedInfo, "locale").equals(""))
        	currentLocale = UtilitiesClass.grabValue(parsedInfo, "locale");
        else
        	currentLocale = Locale.getDefault().getLanguage();
        
        UtilitiesClass.setLanguage(currentLocale);
        
        if(currentLocale.equals("ar") && android.os.Build.VERSION.SDK_INT < 11 )		//Special characters fix
        	CheckSpecialCharacters.getInstance().setCheckSpecialCharacters(true);
        

        
                
        // With andpad set to "no" a tablet is handled as a phone by every later choice here: image
        // ratios, orientation keys, splash name and ad keys.
        if(GlobalSettings.deviceIsTablet && UtilitiesClass.grabValue(parsedInfo, "andpad").equals("no"))
        	GlobalSettings.deviceIsTablet = false;

        // Short side divided by a tablet or phone base. Example: a 720 by 1280 phone gives 720 /
        // 320 = 2.25.
        GlobalSettings.ratioForImages = (GlobalSettings.mainWidth < GlobalSettings.mainHeight ? 
        		GlobalSettings.mainWidth : GlobalSettings.mainHeight) / (GlobalSettings.deviceIsTablet ? 768.0f : 320.0f);
    	
        // Long side divided by its own base. Example: the same 720 by 1280 phone gives 1280 / 480,
        // about 2.67.
        GlobalSettings.ratioForImagesLandscape = (GlobalSettings.mainWidth > GlobalSettings.mainHeight ? 
        		GlobalSettings.mainWidth : GlobalSettings.mainHeight) / (GlobalSettings.deviceIsTablet ? 1024.0f : 480.0f);
       
        // Tablets use padpaa when it is set and otherwise fall back to paa; only the exact value
        // "yes" allows portrait. The landscape check below works the same way with padlaa and laa.
        if((GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(parsedInfo, "padpaa").equals("") ?
        		UtilitiesClass.grabValue(parsedInfo, "padpaa") : UtilitiesClass.grabValue(parsedInfo, "paa")).equals("yes"))
        	GlobalSettings.portraitAllowed = true;
        else
        	GlobalSettings.portraitAllowed = false;

        if((GlobalSettings.deviceIsTablet && !UtilitiesClass.grabValue(parsedInfo, "padlaa").equals("") ?
        		UtilitiesClass.grabValue(parsedInfo, "padlaa") : UtilitiesClass.grabValue(parsedInfo, "laa")).equals("yes"))
        	GlobalSettings.landscapeAllowed = true;
        else
        	GlobalSettings.landscapeAllowed = false;
        
        // When the config allows neither orientation, portrait is forced so at least one is always
        // allowed.
        if(!GlobalSettings.landscapeAllowed && !GlobalSettings.portraitAllowed)
            GlobalSettings.portraitAllowed = true;
        
        // With both allowed the current shape decides, and a square screen counts as portrait.
        if(GlobalSettings.portraitAllowed && GlobalSettings.landscapeAllowed){
        	if(UtilitiesClass.getHeight() < UtilitiesClass.getWidth())
				GlobalSettings.currentOrientationIsLandscape = true;
			else
				GlobalSettings.currentOrientationIsLandscape = false;
        } else if(!GlobalSettings.portraitAllowed)
        	GlobalSettings.currentOrientationIsLandscape = true;
        else if(GlobalSettings.portraitAllowed && !GlobalSettings.landscapeAllowed)
        	GlobalSettings.currentOrientationIsLandscape = false;
        
      //get status bar height if it exists
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension does not exist, and then the stored height
        // keeps its earlier value.
        if(resourceId >0)
        	GlobalSettings.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        //get navigation bar height if it exists
        resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId >0)
        	GlobalSettings.navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        
        // The status bar is hidden unless sb is exactly "yes"; blackStatusBar is only assigned
        // when the bar is shown and otherwise keeps its earlier value.
        if(!UtilitiesClass.grabValue(parsedInfo, "sb").equals("yes"))
        	GlobalSettings.statusBar = false;
        else{
        	
        	if(UtilitiesClass.grabValue(parsedInfo, "sbb").equals("yes"))
        		GlobalSettings.blackStatusBar = true;
        	else
        		GlobalSettings.blackStatusBar = false;
        	
        	GlobalSettings.statusBar = true;
        }

        // Tablets choose between portrait and landscape splash names by the current shape. In test
        // mode the config can override them, and the landscape name falls back from padsplil to
        // padspli to the built-in default.
        if(GlobalSettings.deviceIsTablet){
        	if(UtilitiesClass.getHeight() > UtilitiesClass.getWidth()){
    			if(GlobalSettings.testMode)
    				GlobalSettings.spli = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padspli", "Default~ipad.png");
    			else
    				GlobalSettings.spli = "Default~ipad.png";
    		}else{
    			if(GlobalSettings.testMode)
    				GlobalSettings.spli = GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padsplil",
        						GenericViewController.getVarValueString(parsedInfo, parsedInfo, "padspli", "Default-Landscape~ipad.png"));
        		else
        			GlobalSettings.spli = "Default-Landscape~ipad.png";
    		}
        }
        else{
        	if(GlobalSettings.testMode)
        		GlobalSettings.spli = UtilitiesClass.grabValue(parsedInfo, "spli");
        	else{
        		// Phones take whichever reference height is closer. Example: height 1280 gives 320
        		// against 144, so the 568h image; height 800 gives 160 against 336, so
        		// Default.png. A tie picks Default.png.
        		int difRetina=Math.abs(UtilitiesClass.getHeight()-960);
        		int difRetina5=Math.abs(UtilitiesClass.getHeight()-1136);
	        	if(difRetina5 < difRetina)
	        		GlobalSettings.spli = "Default-568h@2x.png";
	        	else
	        		GlobalSettings.spli = "Default.png";
        	 }
        }
        
        // Outside test mode spli is always given a non-empty name, so a splash is built; only test
        // mode with an empty spli skips it.
        GlobalSettings.startApp = !(GlobalSettings.spli.equals(""));
        
        //Check if device is registered for PN and register if not
        ACoreServices.setPNId(ACoreServices.getAppID());
        // Registration is repeated only when the user turned push notifications on earlier.
        if(ACoreServices.getFromSharedPreferences("pushNotificationsActivated", "false").equals("true"))
        	APCPushNotifications.register();
    	
        //Show default image if params say so
        if(GlobalSettings.startApp) {
        	// Full-screen, black and not clickable, so it covers the window while configuration
        	// goes on.
        	splashScreen=new ImageView(this);
    		splashScreen.setClickable(false);
    		splashScreen.setBackgroundColor(Color.BLACK);
    		splashScreen.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
    		
    		Bitmap bmp;
			try {
				// get() blocks the UI thread until the asynchronous image load returns.
				bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
				if(bmp!=null){
					splashScreen.setImageBitmap(bmp);
				}else if(GlobalSettings.spli.equals("Default-568h@2x.png")){
					GlobalSettings.spli = "Default.png";
					bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
					splashScreen.setImageBitmap(bmp);
				}else if(GlobalSettings.spli.equals("Default-Landscape~ipad.png")){
					GlobalSettings.spli = "Default~ipad.png";
					bmp = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(GlobalSettings.spli)).get();
					splashScreen.setImageBitmap(bmp);
				}else
					splashScreen.setImageBitmap(bmp);
				
				// The content mode is applied only when the config has splicm and a bitmap was
				// loaded, since it needs the bitmap's size.
				if(parsedInfo.get("splicm") != null && bmp!= null){
					GlobalSettings.splicm = parsedInfo.get("splicm").toString();
					ImageUtilities.setContentMode(GlobalSettings.splicm, splashScreen, bmp.getWidth(), bmp.getHeight());
				}
				
			} catch (InterruptedException e) {
				// An interrupted or failed load is only logged, and the splash is then shown
				// without an image.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

    		setContentView(splashScreen);
        	
        }
        
        // Any stored value other than "false" goes straight to startApp. Otherwise
        // DataBackupService is started with requestType 1, and startApp waits for the receiver's
        // broadcast.
        if(((String) ACoreServices.getFromSharedPreferences("datarestored", "false")).equals("false")){
            Intent intent = new Intent(this, DataBackupService.class);
            intent.putExtra("requestType", 1);
            startService(intent);
        }else{
            startApp();
        }
	}

    private void startApp(){
        // Tablets try andpadpx, then padpx, then px; phones try andpx, then px. Example: a phone
        // with only px set uses px.
        String px; 
        if(GlobalSettings.deviceIsTablet)
            px = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpadpx", 
                    GenericViewController.getVarValueString(parsedElement, parsedElement, "padpx", 
                            UtilitiesClass.grabValue(parsedElement, "px")));
        else
            px = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpx", 
                    UtilitiesClass.grabValue(parsedElement, "px"));
        
        // The view type uses the same fallback chain with the vt keys.
        String vt; 
        if(GlobalSettings.deviceIsTablet)
            vt = GenericViewController.getVarValueString(parsedElement, parsedElement, "andpadvt", 
                    GenericViewController.getVarValueString(parsedElement, parsedElement, "padvt", 
                            UtilitiesClass.grabValue(parsedElement, "vt")));
        else
            vt =  GenericViewController.getVarValueString(parsedElement, parsedElement, "andvt", UtilitiesClass.grabValue(parsedElement, "vt"));

        // A view type of "t" opens the tab bar controller with only paramXml. Any other value
        // opens MainActivity with both viewType and paramXml. The no-animation flag matches
        // overridePendingTransition(0, 0) at launch.
        if(vt.equals("t")) {
            intent = new Intent(this, TabBarViewController.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("paramXml",px);
        }
        else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("viewType",vt);
            intent.putExtra("paramXml",px);
        }

        // Test mode drops the cached params, so the request below always runs.
        if(GlobalSettings.testMode)
            ACoreServices.removeFromSharedPreferences(Arrays.asList(new String[]{"appc_params"}));
        
        // With no cached params, the resource named by pars is requested with no HUD, and the
        // result reaches dataLoaded. Cached params skip the request and configure at once, on this
        // thread.
        if(ACoreServices.getFromSharedPreferences("appc_params", "").equals("")){
            DataSource.DataRequest dataRequest = new DataSource.DataRequest();
            dataRequest.hud = DataSource.APSHudType.kAPSHudTypeNone;
            dataRequest.resource = UtilitiesClass.grabValue(parsedInfo, "pars");
            
            dataRequest.delegate = this;
            DataSource.getInstance().GetData(dataRequest);
        }else{
            GlobalSettings.shareParams = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences("appc_params", new HashMap<String, Object>());
            configureStuff();
        }

        // rpars is handed to RParsService only when online; this runs apart from the params path
        // above.
        if(UtilitiesClass.internetConnected() && !UtilitiesClass.grabValue(parsedInfo, "rpars").equals("")){
        	Intent rParsIntent=new Intent(this, RParsService.class);
        	rParsIntent.putExtra("rpars", UtilitiesClass.grabValue(parsedInfo, "rpars"));
        	startService(rParsIntent);
        }
    }
    
    /**
     * Parses the delivered params text for its first cfg element and caches it, so later launches
     * take the cached branch in startApp.
     */
    public void dataLoaded(String XMLContents) {
        HashMap<String, Object> map = new XMLGetter().XMLParse("pars.xml", XMLContents, 
                new ArrayList<String>(Arrays.asList(new String[]{"cfg"})));
        // Any exception here, such as having no cfg element to take with get(0), sends control to
        // failed, and nothing is cached or launched.
        try{
        	GlobalSettings.shareParams = UtilitiesClass.getWrapper(map, "cfg").get(0);
        }catch(Exception e){
        	failed();
        	return;
        }
        ACoreServices.addToSharedPreferences("appc_params", GlobalSettings.shareParams);
        
        configureStuff();
    }

    /**
     * Needs shareParams and the intent from startApp; it ends by launching that intent and closing
     * this activity.
     */
    public void configureStuff() {
        //init user manager
        UserManager man = new UserManager();
        GlobalSettings.userManager = man;
        FacebookUserManagerAdapter fAdapter = (FacebookUserManagerAdapter) man.registerUserAdapter("FacebookUserManagerAdapter");
        FacebookUtils.getInstance().registerAdapter(fAdapter);
        // Reuses a Facebook session cached for the fid app id; when there is none, a new session
        // is created below.
        Session session = Session.openActiveSessionFromCache(getApplicationContext(),GenericViewController.getString(GlobalSettings.shareParams,"fid"));
 
        if(session == null){
        	// create the session.
            session = new Session(getApplicationContext(),GenericViewController.getString(GlobalSettings.shareParams,"fid"));
            //check if there is an access token from older facebook sdk
            String oldAccessToken = (String) ACoreServices.getFromSharedPreferences("FBAccessTokenKey", "");
            // A token stored under the older keys is removed before being used, so this migration
            // runs only once.
            if(!oldAccessToken.equals("")){
            	ACoreServices.removeFromSharedPreferences(Arrays.asList(new String[]{"FBAccessTokenKey", "FBExpirationDateKey"}));
            	
            	AccessToken accessToken = AccessToken.createFromExistingAccessToken(oldAccessToken, null, null, null, null);
            	session.open(accessToken, FacebookUtils.getInstance().facebookStatusCallback);
            	
            }
 
        }

        // Holding the email permission marks the Facebook adapter as logged in.
        if (session.getPermissions().contains("email")) {
        	FacebookUtils.getInstance().getAdapter().isLogged = true;
        }
        
        // Both cached and new sessions get the status callback before being made the active
        // session.
        session.addCallback(FacebookUtils.getInstance().facebookStatusCallback);
        Session.setActiveSession(session);
        
        man.registerUserAdapter("TwitterUserManagerAdapter");
        // Twitter uses the tk and ts params, and the stored token keys default to "" when missing.
        man.twitter = new Twitter(GenericViewController.getString(GlobalSettings.shareParams, "tk"), GenericViewController.getString(GlobalSettings.shareParams, "ts"));
        man.twitter.setAccessToken((String)ACoreServices.getFromSharedPreferences("TWAccessTokenKey", ""), (String)ACoreServices.getFromSharedPreferences("TWSecretTokenKey", ""));
        
        if(man.twitter.hasAccessToken()){
        	man.twitter.setConfiguration();
        	
    		// Only the first Twitter adapter found is marked as logged in.
    		for(int i = 0; i < man.adapters.size(); i++) {
    			UserManagerAdapter adp = man.adapters.get(i);
    			if(adp instanceof TwitterUserManagerAdapter) {
    				adp.isLogged = true;
    				break;
    			}
    		}
        }

        // Flurry wins over Google Analytics when both keys are set; when neither is set, analytics
        // is null.
        if(!UtilitiesClass.grabValue(GlobalSettings.shareParams, "flurry").equals("")){
        		
        	GlobalSettings.FlurryCode = UtilitiesClass.grabValue(GlobalSettings.shareParams, "flurry");
	        FlurryAgent.setLogEvents(true);
	        HashMap<String, String> lastUserData = (HashMap<String, String>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, String>());
	        // Age is parsed from its stored text; a gender of "male" maps to 1 and any other value
	        // to 0.
	        if(lastUserData.size() != 0){
	        	if(lastUserData.get("age") != null) {
	        		FlurryAgent.setAge(Integer.parseInt(lastUserData.get("age")));
	        	}
				if(lastUserData.get("gender") != null) {
					FlurryAgent.setGender(lastUserData.get("gender").equals("male") ? (byte)1 : (byte) 0);
				}
	        	
	        } 
	        FlurryAgent.onStartSession(this, GlobalSettings.FlurryCode);
	        
	        FlurryAds.initializeAds(this);
	        GlobalSettings.analytics = "flurry";
	        
        }else if(!UtilitiesClass.grabValue(GlobalSettings.shareParams, "gan").equals("")){
        	GlobalSettings.googleTracker = GoogleAnalyticsTracker.getInstance();
			
        	GlobalSettings.googleTracker.startNewSession(UtilitiesClass.grabValue(GlobalSettings.shareParams, "gan"), 10, this); 
        	GlobalSettings.analytics = "google";		
        }else
        	GlobalSettings.analytics = null;

        // Each colour falls back to its default text when the key is missing.
        GlobalSettings.mpc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mpc", "666666E6"));
        GlobalSettings.mppc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mppc", "333333E6"));
        GlobalSettings.mbak = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "mbak", "");
        GlobalSettings.adk = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "andadk", "");

        // Phones read adn and adspace; tablets prefer padadn and padadspace, then the phone keys,
        // then "".
        if(!GlobalSettings.deviceIsTablet){
        	GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adn", "");
        	GlobalSettings.adspace = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adspace", "");
        } else {
        	GlobalSettings.adn = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "padadn", 
        			GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adn", ""));
        	GlobalSettings.adspace = GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "padadspace",
        			GenericViewController.getVarValueString(GlobalSettings.shareParams, GlobalSettings.shareParams, "adspace", ""));	
        }
        	
        // Existing reminders are removed before new ones are scheduled from the lrn and lrd
        // arrays, which are null when missing.
        UtilitiesClass.removeLocalReminder(this);
        UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null),
        		GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));
    	
    	// finish right after launching takes this activity off the back stack, and the zero
    	// transition keeps the switch instant.
    	startActivity(intent);
        overridePendingTransition(0, 0);
		finish();
    }
    

    @Override
    public void finish() {
        // The splash images are released 1000 ms later on the view's own queue. The background's
        // callback is cleared before the drawable is dropped.
        super.finish();
        if(splashScreen!=null)
            splashScreen.postDelayed(new Runnable(){
                public void run(){
                    if(splashScreen.getBackground()!=null){
                        splashScreen.getBackground().setCallback(null);
                        splashScreen.setBackgroundDrawable(null);
                    }
                    splashScreen.setImageBitmap(null);
                }
            }, 1000);
    }
	    
	

    
    /**
     * Shown when params cannot be used. It clears startApp and swaps in the offline screen when
     * the splash's fade-out animation ends.
     */
    public void failed() {
    	// Builds a white vertical column inside a viewport-filling scroll view, holding the clock
    	// image and two centred black texts.
    	GlobalSettings.startApp = false;
    	ScrollView sv = new ScrollView(this);
    	sv.setFillViewport(true);
    	LinearLayout ll = new LinearLayout(this);
    	ll.setBackgroundColor(Color.WHITE);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	
    	ImageView iv = new ImageView(this);  
    	iv.setImageBitmap(ImageUtilities.getBitmapFromAssets(new ImageManager.ImageRequest("clock.png")));
    	TextViewCustomFont tv1 = new TextViewCustomFont(this);
    	tv1.setCustomText("Network unavailable");
    	tv1.setGravity(Gravity.CENTER_HORIZONTAL);
    	tv1.setTypeface(Typeface.DEFAULT_BOLD);
    	tv1.setTextColor(Color.BLACK);
    	TextViewCustomFont tv2 = new TextViewCustomFont(this);
    	tv2.setCustomText("Please connect to the internet");
    	tv2.setGravity(Gravity.CENTER_HORIZONTAL);
    	tv2.setTextColor(Color.BLACK);
    	   	
    	ll.addView(iv);
    	ll.addView(tv1);
    	ll.addView(tv2);
    	
    	sv.addView(ll);
    	
    	// The fade comes from the fadeoutanimation resource, and the swap waits for its end.
    	Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this,R.anim.fadeoutanimation);
    	myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
    		
    		public void onAnimationStart(Animation animation) {
    		}
    		
    		public void onAnimationRepeat(Animation animation) {
    		}
    		
    		public void onAnimationEnd(Animation anim) {
       		 	setContentView(sv);
       		 	// Status bar visibility is applied again after the swap, following the sb setting.
       		 	UtilitiesClass.statusBar(Main.this, GlobalSettings.statusBar);
    		}
    		
    	});
        // The splash on screen fades out: a view not shown yet would never animate.
        splashScreen.startAnimation(myFadeOutAnimation);
    }
    

    @Override
    public void onBackPressed() {
    	// Back ends the whole process rather than only finishing this activity.
    	android.os.Process.killProcess(android.os.Process.myPid());
     }
     
 	protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
 		super.onDestroy();
 		
 	}


    
}
