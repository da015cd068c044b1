package com.minevel.Main;

import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.view.Display;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.MusicService;
import com.minevel.Views.TabBarView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings that the whole app shares: read from main.xml and the params at start,
 * and the objects that every screen reaches (current view, session, user, media player).
 */
public class GlobalSettings {

	/** Which server flavour the app talks to. */
	public enum DebugType {
		Live, Catalyst
	}

	public static DebugType DEBUG = DebugType.Live;

	public static ConnectivityManager connectivityManager;
	public static Display display;
	/** Actions waiting for a view that is not open yet, by that view's avi. */
	public static HashMap<String, ArrayList<Action>> queuedActions = new HashMap<String, ArrayList<Action>>();
	/** The open views, by avi. */
	public static HashMap<String, GenericViewController> activeViews = new HashMap<String, GenericViewController>();
	public static MinevelSession currentSession;
	/** Set by MusicService when it starts. */
	public static MusicService mediaController;
	public static android.content.Intent musicServiceIntent;
	public static AudioManager audioManager;
	public static TabBarView tabBarView;
	public static GenericViewController currentView;
	public static UserManager userManager;
	public static GoogleAnalyticsTracker googleTracker;
	public static FragmentManager fragmentManager;
	public static Action storeAction;
	public static CodescanViewController codeScanActivity;
	public static FormViewCustomAdapter imagePickerAdapter;
	public static NavigatorController aviaryEditSend;
	public static HashMap<String, Object> shareParams;
	public static HashMap<String, Object> localeStrings;

	public static boolean hasMultitouch;
	/** Both start at -1: Main measures the screen once. */
	public static int mainWidth = -1, mainHeight = -1;
	public static int originalOrientation;
	public static boolean deviceIsTablet, testMode, apn, isIML, portraitAllowed, landscapeAllowed,
			currentOrientationIsLandscape, statusBar, blackStatusBar, startApp, pushRequested,
			billingEnabled, subscriptionBillingEnabled, directBuy;

	public static String appName, appUrl, appVersion, appDescription, userApiEndpoint, commentsApiEndpoint,
			imageSentinel, remoteSentinel, dispatchUrl, xUrl, spli, splicm, FlurryCode, analytics, mbak,
			adk, adn, adspace, locale, editshareService, urlSuffix;
	/** The app's internal files folder, ending in "/" (ACoreServices.intFilesDir). */
	public static String intFilesDir;

	/** Minutes a cached response stays fresh; seconds the splash shows. */
	public static int cacheTimeout, splashTimeout;
	public static int statusBarHeight, navigationBarHeight, mpc, mppc;
	public static float ratioForImages, ratioForImagesLandscape;
}
