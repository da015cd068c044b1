/*
 * Builds one app screen from a page description fetched by name and runs the actions that page and
 * its buttons name. initialize() either runs queued actions for a blank page or asks DataSource
 * for the page. dataLoaded() parses the reply into elements, buttons, configs and other lists.
 * configureView() then builds the background, tab bar, toolbar, navigation bar, ads and the child
 * view that subclasses supply through initializeChild() and configureChild(). The public methods
 * that take an ArrayList<String> are actions that button and element dictionaries name in their
 * "a" entries, and they share elements, buttons, configs, selectedItem and several GlobalSettings
 * singletons. Favorites are stored in shared preferences under keys starting "appc_favs", and each
 * change is broadcast so listening views fetch their page again.
 */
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
import android.util.Log;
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
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.aviary.android.feather.FeatherActivity;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.AudioManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.InternalFileProvider;
import com.minevel.Utilities.MusicService.State;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.VideoPlayer;
import com.minevel.Utilities.VimeoPlayer;
import com.minevel.Views.BGColorTransitionDrawable;
import com.minevel.Views.MenuDialog;
import com.minevel.Views.SearchDialog;
import com.minevel.Views.StoreWindow;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import net.robotmedia.billing.BillingController;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;

/**
 * DataSource calls back into dataLoaded() or failed(), and the toolbar menu calls
 * MenuItemSelectedEvent(). Subclasses must supply initializeChild(), which creates the content
 * view once, and configureChild(), which fills it each time the page is configured.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,
        CustomMenu.OnMenuItemSelectedListener {
    /**
     * Name of the page resource passed to DataSource. An empty string marks a blank page that only
     * exists so other pages can be opened from it; initialize() then runs queued actions and
     * builds nothing.
     */
    public String paramXml;
    /**
     * Built from the first "ga" entry of the page, or null when there is none. select_ passes it
     * along when it performs an element's own action.
     */
    public Action genericAction;
    /**
     * One dictionary per page element, in page order. dataLoaded() and setElementsAndContinue()
     * store each element's index under "listPosition", and index-based actions such as
     * favel_c_k_t_a_t_i_, apq_ and rpa_ read this list directly.
     */
    public ArrayList<HashMap<String, Object>> elements;
    /**
     * Element template from the "et" entries; it is handed to the local content source as its
     * templ before retrieve() runs.
     */
    ArrayList<HashMap<String, Object>> elementTemplate;
    /**
     * First "ef" entry of the page. favc_k_t_a_t_i_ adds it to favorites in preference to
     * parentElement.
     */
    HashMap<String, Object> elementFavorite;
    /**
     * Script function definitions from "func"; each needs "name", "args" and "content" entries,
     * which addScripts() turns into a hidden script page.
     */
    ArrayList<HashMap<String, Object>> functions;
    /**
     * Actions from "la", performed one after another on the first configureView() only.
     */
    ArrayList<HashMap<String, Object>> actions;
    public MainActivity parentActivity;
    /**
     * Top of parentActivity.viewStack when this view was constructed, or null on an empty stack.
     * It supplies the "referrer" sent with page requests and receives the refresh in addarticle
     * and addpost.
     */
    public GenericViewController parent;
    /**
     * Every button dictionary of the page. configureView() may append a Cancel or Back button, and
     * the "p" entry decides which bar shows each button.
     */
    ArrayList<HashMap<String, Object>> buttons;
    ArrayList<HashMap<String, Object>> sections;
    /**
     * Drag limits in the page's own coordinate space. onTouchEvent converts them with
     * UtilitiesClass before comparing with margins in pixels, and a maximum of -1 means the screen
     * size.
     */
    public int minx;
    public int maxx;
    public int miny;
    public int maxy;
    /**
     * Duration in milliseconds of the animation that moves a dragged widget onto its nearest snap
     * point.
     */
    public int snapd;
    /**
     * Position and size in the page's own coordinate space; relayoutView converts them to pixels
     * with UtilitiesClass.iPhoneXToAndroid and iPhoneYToAndroid.
     */
    public int x;
    public int y;
    public int height;
    public int width;
    /**
     * Passed to every vertical conversion so that y and height scale by the same rule wherever
     * they are converted.
     */
    public boolean scaleVertically = true;
    public boolean imageShowActivity;
    public boolean imageFadeIn;
    public boolean imageAsync;
    public String imageContentMode;
    /**
     * Image requests keyed by the ImageView that shows each one, so recycleImages() can free the
     * bitmaps and restoreImages() can request them again.
     */
    public HashMap<ImageView, ImageManager.ImageRequest> imgsToLoad;
    public boolean allowBack = true;
    /**
     * Key of this view in GlobalSettings.activeViews and in GlobalSettings.queuedActions. It comes
     * from the "avi" config, or from the current time in milliseconds when the page has none.
     */
    public String avi;
    /**
     * drag turns on dragging for a view inside a widget; dragx and dragy choose which axes may
     * move.
     */
    public boolean drag, dragx, dragy;
    /**
     * The page configuration, the first "cfg" entry of the page. When it is already set before
     * initialize(), as in surl_ and ai_, no request is made and configureView() runs at once.
     */
    public HashMap<String, Object> configs = null;
    /**
     * Values copied over configs after each parse, so these keys win over what the page says.
     */
    HashMap<String, Object> configModifiers = null;
    /**
     * When set, holds the intent's "attachedRequestData" extra under the key "data" and is sent as
     * the body of every request for this page.
     */
    HashMap<String, Object> attachedRequestData = null;
    /**
     * Hidden WebView that holds the page's script functions; func_ does nothing while it is null.
     */
    private WebView functionsContainer;
    HashMap<String, Object> parentElement = null;
    public boolean firstRun = true;
    HashMap<String, Object> passedData = null;
    ArrayList<HashMap<String, Object>> actionGroups;
    /**
     * True when the "lcst" config is non-empty. Elements then come from a local content source,
     * and the child view is placed in setElementsAndContinue() instead of configureView().
     */
    boolean shouldLoadElements = false;
    boolean locationRequestData = false;
    int locationRequestAccuracy = 2;
    /**
     * Set by failed() and by a page without a usable "cfg" entry; cleared after each successful
     * parse.
     */
    boolean networkError;

    /**
     * The widget that hosts this view, or null for a full-screen page. Many branches use it to
     * decide between widget navigation and activity navigation, and to skip orientation handling.
     */
    public WidgetViewController widgetParent = null;

    /**
     * Index into elements of the selected row, or -1 when none is selected; actions that work on
     * the selected element check for -1 first.
     */
    public int selectedItem = -1;

    /**
     * Index into elements of the element that share_ shares.
     */
    public int page = 0;

    String parentAvi = null;
    boolean ignoreNavigationConfigs = false;

    /**
     * currentAlpha is where setalpha_d_ starts its fade. oldalpha and alpha are the start and end
     * of the fade that relayoutView applies.
     */
    float currentAlpha = 1.0f, alpha = 1.0f, oldalpha = 1.0f;
    /**
     * Buttons whose "p" is "t". Their order matches toolBarMenuItems one to one, which addDisable
     * and the swap methods rely on.
     */
    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> menuElements;
    /**
     * Buttons whose "p" is "ln", "tn" or "rn". configureView() always creates this list on the
     * first run, so addNavigationbarButtons() can iterate it.
     */
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    /**
     * Background image in use, chosen from bi and lbi by the current orientation;
     * onConfigurationChanged() compares against it to decide whether to replace the image.
     */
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

    /**
     * The subclass's content view from initializeChild(). onStop() clears it.
     */
    View childView;
    LocalContentSource cs;
    /**
     * Raw screen coordinates of the previous touch event; each move while dragging shifts the
     * margins by the distance from these.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Static, so each dirl_l_ call replaces the handler of the previous one.
     */
    private static GetLocation locationHandler;

    /**
     * Set for views shown modally. configureView() then adds a Cancel button unless the "hmcb"
     * config is something other than "no".
     */
    public boolean isModal = false;

    public CustomMenu mMenu = null;

    /**
     * Toolbar items in toolBarButtons order, with ids starting at 1, so MenuItemSelectedEvent can
     * map an item back to its button.
     */
    ArrayList<CustomMenuItem> toolBarMenuItems = null;

    /**
     * Time in milliseconds of the last enterBackground(), or -1 if the view was never paused.
     * exitBackground() skips its refresh check and analytics while it is -1.
     */
    long latestBackgroundEntry = -1;
    Location foundLocation = null;

    /**
     * From the intent extra "menuBarChild". When true, configureView() builds neither the toolbar
     * nor the navigation bar.
     */
    boolean menuBarChild = false;

    /**
     * Kept for the ad area; it is not read in this class.
     */
    int adsHeight = 0;

    public AdManager adManager = null;

    /**
     * When true, the page loads without the HUD and shows a small animated image in the middle of
     * the view until dataLoaded() removes it.
     */
    public boolean hudlessLoad = false;
    VideoView vv;
    ImageView splashScreen;

    ImageView hudlessLoadImageView = null;
    Uri uri;
    /**
     * Start from the global orientation settings; configureView(), onResume() and allowo_
     * overwrite them from the "paa" and "laa" configs.
     */
    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;

    public boolean ah = false;

    public String navz = "";

    public boolean activeView = true;

    /**
     * Kept for the view's position in the back stack; it is not read in this class.
     */
    public int namePositionOfViewInBackstack = -1;
    /**
     * A split-view master gets a Back button when views lie beneath it, and it selects its first
     * element once configureView() ends.
     */
    public boolean isSplitMaster = false;

    /**
     * Action to perform once getfiles_ downloads finish; resourcesDownloaded() runs it once and
     * clears it.
     */
    private Action pendingAction = null;

    /**
     * Visibility of the tab bar, navigation bar and toolbar saved by hideframe_ as 1 or 0; -1
     * means nothing was saved, so that bar is left alone on restore.
     */
    public int navBarVisible = -1, tabBarVisible = -1, toolbarVisible = -1;
    public String lastAnimation = null;
    /**
     * Only stored by initialize(boolean); nothing in this class reads it.
     */
    boolean doNotInitialize = false;
    /**
     * Page background images from the "bi" and "lbi" configs; backgroundImage() prefers lbi while
     * the device is in landscape.
     */
    private String bi;

    /**
     * Orientation recorded by onPause(); onResume() calls viewRotated() when the orientation has
     * changed since then.
     */
    boolean lastSeenInLandscape;
    /**
     * Static and shared by every view. It is set by stringForKeyWithFavoriteAlternative once any
     * element has a "fav_" value, and from then on favorite changes and onResume() call
     * reloadData().
     */
    private static boolean shouldReloadOnAppear = false;
    private String lbi;

    /**
     * Receives the result of the location thread started by dirl_l_ and opens map directions. It
     * runs on the thread that created it.
     */
    private static class GetLocation extends Handler {
        private MainActivity parentActivity;

        public GetLocation(MainActivity theParentActivity) {
            parentActivity = theParentActivity;
        }

        /**
         * Unchecked casts: dirl_l_ sends a list holding a list of destination strings followed by
         * a possibly null Coordinates.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            try {
                // The HUD that dirl_l_ showed is hidden first, so it also goes away when the
                // message is malformed.
                HudManager.getInstance().hideHud();

                ArrayList<String> destination = ((ArrayList<ArrayList<String>>) msg.obj).get(0);
                UtilitiesClass.Coordinates sourceCoords = ((ArrayList<UtilitiesClass.Coordinates>) msg.obj).get(1);

                // Opens directions from the source coordinates (saddr) to the destination (daddr);
                // without a GPS fix the maps app starts from where the device is.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + (sourceCoords != null ? "saddr=" + sourceCoords.getLatitude() + "," + sourceCoords.getLongitude() + "&" : "")
                                + "daddr=" + destination.get(0) + "," + destination.get(1)));
                parentActivity.startActivity(intent);


            } catch (Exception e) {
                // Any failure, such as a destination with fewer than two parts, is only logged,
                // and no map is opened.
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }
    }

    /**
     * Plain View constructor. It leaves parentActivity and parent null, so the view cannot load or
     * configure a page.
     */
    public GenericViewController(Context context) {
        super(context);
    }

    /**
     * Registers this view as GlobalSettings.currentView and takes the top of viewStack as parent.
     * The stack must not be null here, unlike in the Intent constructor.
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

    /**
     * Copies the page name and request options from the intent extras. The view becomes
     * GlobalSettings.currentView, and the top of viewStack becomes its parent.
     */
    public GenericViewController(MainActivity context, Intent intent) {
        super(context);

        parentActivity = context;
        paramXml = intent.getStringExtra("paramXml");

        // The extra is wrapped under the key "data", and every request for this page sends that
        // map.
        if (intent.getSerializableExtra("attachedRequestData") != null) {
            attachedRequestData = new HashMap<String, Object>();
            attachedRequestData.put("data", intent.getSerializableExtra("attachedRequestData"));
        }
        locationRequestData = intent.getBooleanExtra("locationRequestData", false);
        // The accuracy extra is a string converted by UtilitiesClass.getAccuracy. Without it the
        // default of 2 stays.
        if (intent.getStringExtra("locationRequestAccuracy") != null) {
            locationRequestAccuracy = UtilitiesClass.getAccuracy(intent.getStringExtra("locationRequestAccuracy"));
        }
        menuBarChild = intent.getBooleanExtra("menuBarChild", false);
        hudlessLoad = intent.getBooleanExtra("hudlessLoad", false);

        GlobalSettings.currentView = this;
        if (parentActivity.viewStack != null && parentActivity.viewStack.size() - 1 >= 0) {
            parent = parentActivity.viewStack.get(parentActivity.viewStack.size() - 1);

        } else {
            parent = null;
        }
    }

    /**
     * Moves and resizes the view from x, y, width and height in page coordinates, on the UI
     * thread. It also fades the view from oldalpha to alpha, and hides it when alpha is 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void relayoutView(final int duration) {

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutParams params = (LayoutParams) getLayoutParams();
                int newDuration = duration;
                // On the first layout, a list or form view with zero width or height is sized at
                // once instead of animated.
                if (firstRun
                        && (GenericViewController.this instanceof ListViewController || GenericViewController.this instanceof FormViewController)) {
                    if (width == 0 || height == 0) {
                        newDuration = 0;
                    }
                }
                // Zero duration: the new layout params and alpha are set directly. The alpha
                // animation runs for 0 ms and is kept after it ends.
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
                    int topForAnim = 0;
                    int leftForAnim = 0;
                    if (newTopMargin == 0) {
                        topForAnim = -params.topMargin;
                    } else if (newTopMargin < params.topMargin && params.topMargin != 0) {
                        topForAnim = -newTopMargin;
                    }
                    if (newLeftMargin == 0) {
                        leftForAnim = -params.leftMargin;
                    } else if (newLeftMargin < params.leftMargin && params.leftMargin != 0) {
                        leftForAnim = -newLeftMargin;
                    }
                    AnimationSet anims = new AnimationSet(true);
                    anims.setInterpolator(new LinearInterpolator());

                    // ResizeAnimation gets the current pixel size and margins from the layout
                    // params and the targets converted from page coordinates, so the view moves
                    // and resizes together.
                    ResizeAnimation ra = new ResizeAnimation(GenericViewController.this, params.width, params.height,
                            UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height,
                            scaleVertically), params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x),
                            UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    anims.addAnimation(aa);

                    anims.addAnimation(ra);

                    // Both animations in the set share the given duration and a linear
                    // interpolator.
                    anims.setDuration(duration);
                    startAnimation(anims);
                }

                // Visibility follows the target alpha at once, not when the animation ends.
                if (alpha == 0) {
                    setVisibility(View.GONE);
                } else {
                    setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Same as initialize(false).
     */
    public void initialize() {
        initialize(false);
    }

    /**
     * Prepares the view and either configures it from preset configs or requests the page;
     * configureView() runs later from dataLoaded().
     */
    public void initialize(boolean doNotInitialize) {
        this.doNotInitialize = doNotInitialize;
        // Until some page runs the installsaved action, which stores "installsaved" as "true",
        // each initialize posts an "installdone" action to the server outside test mode.
        if (ACoreServices.getFromSharedPreferences("installsaved", "false").equals("false") && !GlobalSettings.testMode) {
            HashMap<String, Object> xAction = new HashMap<String, Object>();
            xAction.put("act", "installdone");
            xActionManager.getInstance().postXActionWithData(xAction, this, DataSource.APSHudType.kAPSHudTypeNone);
        }

        // A fresh map each time, so images from an earlier initialize are no longer tracked.
        imgsToLoad = new HashMap<ImageView, ImageManager.ImageRequest>();

        setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        // Views inside a widget get their position and size from x, y, width and height at once;
        // full-screen views fill the parent.
        if (widgetParent != null) {
            relayoutView(0);
        }

        if (firstRun) {
            // A blank page has no data to load; it only registers itself and runs queued actions.
            if (this.paramXml != null && this.paramXml.equals("")) {
                // it's blank page, it only exists so that we would be able to
                // navigate from it

                // enqueued actions
                GlobalSettings.activeViews.put(avi, this);

                // Actions queued for this view's avi win over those queued under its navz;
                // remove() takes them off the queue so they run once.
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
                    bg.setColor(Color.WHITE);
                    bg.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
                    hudlessLoadImageView.setBackgroundDrawable(bg);
                    hudlessLoadImageView.setImageResource(R.drawable.loading);//AnimationDrawable;

                    // The frame animation is started in a posted runnable, after the view has been
                    // added and its drawable attached.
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
                // No HUD during app start, where the splash screen is showing, or for a hudless
                // load, which has its own spinner.
                if (GlobalSettings.startApp || hudlessLoad) {
                    dataRequest.hud = DataSource.APSHudType.kAPSHudTypeNone;
                }
                dataRequest.forceRefresh = false;

                // Attached request data wins. Otherwise IML pages send the view size in page
                // coordinates and the parent's avi as "referrer".
                if (attachedRequestData != null) {
                    dataRequest.data = attachedRequestData;
                } else if (GlobalSettings.isIML) {
                    dataRequest.data = new HashMap<String, Object>();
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

    public void listSizeChanged(int h) {
        if (widgetParent != null) {
            height = UtilitiesClass.androidYToiPhone(h, scaleVertically);

            widgetParent.widgetSizeChanged(this);

        }
    }

    public int contentHeight() {
        return Integer.MAX_VALUE;
    }


    /**
     * DataSource callback with the page text. It removes the hudless spinner, parses the page,
     * fills the page fields and configures the view; an empty reply is ignored.
     */
    @Override
    public void dataLoaded(String XMLContents) {
        // after data has been loaded
        if (hudlessLoad && hudlessLoadImageView != null) {
            // null out drawable
            if (hudlessLoadImageView.getBackground() != null) {
                // The background drawable's callback is cleared before the spinner view is
                // dropped, so the drawable no longer refers to the view.
                hudlessLoadImageView.getBackground().setCallback(null);
                hudlessLoadImageView.setBackgroundDrawable(null);
            }
            hudlessLoadImageView.setImageBitmap(null);
            this.removeView(hudlessLoadImageView);
            hudlessLoadImageView = null;
        }

        if (XMLContents == null || XMLContents.length() == 0)
            return;

        // parse the XML here and fill in elements dic
        XMLGetter xmlGetter = new XMLGetter();

        // Page entries to extract: "e" elements, "b" buttons, "cfg" configs, "la" actions, "ga",
        // "s" sections, "et", "ef", "me" menu elements, "age" action groups and "func" functions.
        ArrayList<String> keysToSearch = new ArrayList<String>(Arrays.asList("e", "b", "cfg", "la", "ga", "s", "et", "ef",
                "me", "age", "func"));

        HashMap<String, Object> parsedPars = xmlGetter.XMLParse(paramXml, XMLContents, keysToSearch);

        if (parsedPars != null) {
            DebugClass.Log("Interpreted received data: " + parsedPars.toString());

            // A page without a "cfg" entry counts as a parse error: a toast names the page,
            // networkError is set, and the view is not configured.
            if (UtilitiesClass.getWrapper(parsedPars, "cfg") == null || UtilitiesClass.getWrapper(parsedPars, "cfg").size() == 0) {
                // there was error while parsing
                Toast.makeText(parentActivity, "Error parsing file for " + paramXml, Toast.LENGTH_LONG).show();
                networkError = true;
                return;
            }

            networkError = false;

            elements = UtilitiesClass.getWrapper(parsedPars, "e");

            if (elements != null) {

                // Each element records its index, so later code can find it after lists are
                // filtered or reordered.
                for (int i = 0; i < elements.size(); i++) {
                    elements.get(i).put("listPosition", i);
                }

            }
            buttons = UtilitiesClass.getWrapper(parsedPars, "b");
            // Only the first "cfg" entry is used as the page configuration.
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
            // A non-empty "lcst" config means the elements come from a local content source, so
            // configureView() defers the child to setElementsAndContinue().
            if (!getVarValueString(this.configs, this.configs, "lcst", "").equals("")) {
                shouldLoadElements = true;
            }

            // Config modifiers are copied last, so they override the parsed configs before
            // configureView() reads them.
            if (configModifiers != null) {
                Iterator<Map.Entry<String, Object>> it = configModifiers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> pair = it.next();
                    configs.put(pair.getKey(), pair.getValue());

                }
            }

            configureView();
        }
    }

    /**
     * Returns the "fav_" version of a key when the element is in its favorites category, and the
     * plain key otherwise. For example, key "img", element itm "7" and cat "x": if "appc_favs"
     * plus "x" holds an entry with itm "7" and "fav_img" exists, "fav_img" is returned.
     */
    public static String stringForKeyWithFavoriteAlternative(HashMap<String, Object> element,
                                                             HashMap<String, Object> configs, String key, String def) {
        // fav_img..
        // find this field in favorites and return its value
        String result = null;

        // The favorite check needs an "itm" in the element or in configs; without one the plain
        // key is used directly.
        if (element.containsKey("itm") || configs.containsKey("itm")) {

            result = getVarValueString(element, configs, "fav_" + key, null);
            if (result != null) {

                // we need to check if this is a favorite
                shouldReloadOnAppear = true;
                String listName = "appc_favs" + getVarValueString(element, configs, "cat", "");
                // find in favorites
                ArrayList<HashMap<String, Object>> favorites = (ArrayList<HashMap<String, Object>>) ACoreServices
                        .getFromSharedPreferences(listName, new ArrayList<HashMap<String, Object>>());

                // An entry counts as a match when its "itm" equals the element's "itm"; entries
                // without "itm" are skipped.
                if (favorites.size() > 0) {
                    for (int i = 0; i < favorites.size(); i++) {
                        HashMap<String, Object> fv = favorites.get(i);
                        if (fv.containsKey("itm")) {
                            if (fv.get("itm").equals(element.get("itm"))) {
                                return result;
                            }
                        }
                    }
                }

                // if we are here it's not a favorite, so we use the original key

            }

        }

        // Not a favorite, no "fav_" value, or no "itm": the ordinary lookup with its default.
        result = getVarValueString(element, configs, key, def);

        return result;

    }

    /**
     * Fetches this page again whenever a "favoritesChangedNotifications" broadcast arrives, with a
     * spinner and the stored copy preferred. The broadcasts come from the favorites actions.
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
            // The request data is built like initialize()'s, but attachedRequestData is copied
            // into a new map instead of being sent as it is.
            if (GenericViewController.this.attachedRequestData != null) {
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
     * Unregistering first means repeated configuration never registers the receiver twice. After
     * onStop() the receiver is null and nothing is registered.
     */
    private void registerForFavoritesChangedNotifications() {
        if (favoritesChangedNotifications != null) {
            LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
            LocalBroadcastManager.getInstance(parentActivity).registerReceiver(favoritesChangedNotifications,
                    new IntentFilter("favoritesChangedNotifications"));
        }
    }


    /**
     * Decides from an element's tags whether it is dropped from its list. Values holding several
     * names are separated by "::". Product tags are checked first, then favorite category tags,
     * then favorite item tags, then "sk" and "nsk" against dataStore. Returns true to drop.
     */
    private boolean shouldRemoveElement( HashMap<String, Object> element, HashMap<String,Object> dataStore ) {
        // "nprod": the element is dropped when any listed product bundle exists. "prod" below
        // works the other way: it is dropped when any listed product is missing. Empty names are
        // skipped.
        if(element.containsKey("nprod")) {
            String nprod_temp = getString(element,"nprod");
            String[] prods;
            if(nprod_temp.contains("::")) {
                prods = nprod_temp.split("::", -1);
            } else {
                prods = new String[1];
                prods[0] = nprod_temp;
            }
            for(int i = 0; i < prods.length; i++) {
                String prod = prods[i];
                if(prod.length() > 0) {
                    if(SecuredStorage.bundleExists(prod)) {
                        // Product present, don't add as new product
                        return true;
                    }
                }
            }
        } else if(element.containsKey("prod")) {
            String prod_temp = getString(element,"prod");
            String[] prods;
            if(prod_temp.contains("::")) {
                prods = prod_temp.split("::", -1);
            } else {
                prods = new String[1];
                prods[0] = prod_temp;
            }
            for(int i = 0; i < prods.length; i++) {
                String prod = prods[i];
                if (prod.length() > 0) {
                    if (!SecuredStorage.bundleExists(prod)) {
                        // Product not present, don't add as existing product
                        return true;
                    }
                }
            }

        }
        // "nfavcat": dropped when any listed favorites category holds at least one entry.
        if(element.containsKey("nfavcat")) {
            String cat_temp = getString(element,"nfavcat");
            String[] cats;
            if(cat_temp.contains("::")) {
                cats = cat_temp.split("::", -1);
            } else {
                cats = new String[1];
                cats[0] = cat_temp;
            }
            for(int c = 0; c < cats.length; c++) {
                String df = "appc_favs" + cats[c];
                ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    // Favorite present, don't add as new favorite category
                    return true;
                }
            }
        } else if(element.containsKey("favcat")) {
            String cat_temp = getString(element,"favcat");
            String[] cats;
            if(cat_temp.contains("::")) {
                cats = cat_temp.split("::",-1);
            } else {
                cats = new String[1];
                cats[0] = cat_temp;
            }
            for(int c = 0; c < cats.length; c++) {
                String df = "appc_favs"+cats[c];
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    // Favorite present, add as existing favorite category
                    return false;
                }
            }
            // Favorite is absent, not added as existing cat.
            return true;
        }
        // Item tags apply only to elements with an "itm". "nfavel" drops the element when its item
        // is in that category. "favel" keeps it only when the item is found, and returns at once
        // either way.
        if(element.containsKey("itm")) {
            if(element.containsKey("nfavel")) {
                String df = "appc_favs"+getString(element, "nfavel");
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    for(int f = 0; f < favs.size(); f++) {
                        HashMap<String,Object> fv = favs.get(f);
                        if(fv.containsKey("itm")) {
                            if(fv.get("itm").equals(element.get("itm"))) {
                                // Favorite present, not a new one
                                return true;
                            }
                        }
                    }
                }
            }
            else if(element.containsKey("favel")) {
                String df = "appc_favs"+getString(element, "favel");
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    for(int f = 0; f < favs.size(); f++) {
                        HashMap<String,Object> fv = favs.get(f);
                        if(fv.containsKey("itm")) {
                            if(fv.get("itm").equals(element.get("itm"))) {
                                // Favorite present, keep the element
                                return false;
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            }
        }
        // "sk": every listed key must be present in dataStore, or the element is dropped. For
        // example, "a::b" with only "a" stored drops the element.
        if(element.containsKey("sk")) {
            String skey = getString(element, "sk");
            boolean found = true;
            String[] skeys;
            if(skey.contains("::")) {
                skeys = skey.split("::", -1);
            } else {
                skeys = new String[1];
                skeys[0] = skey;
            }
            for(int k = 0; k < skeys.length; k++) {
                String sk = skeys[k];
                if (!dataStore.containsKey(sk)) {
                    found = false;
                    break;
                }
            }
            if(!found)
                return true;
        } else if(element.containsKey("nsk")) {
            String skey = getString(element, "nsk");
            boolean found = false;
            String [] skeys;
            if(skey.contains("::")) {
                skeys = skey.split("::",-1);
            } else {
                skeys = new String[1];
                skeys[0] = skey;
            }
            for(int k = 0; k < skeys.length; k++) {
                String sk = skeys[k];
                if (dataStore.containsKey(sk)) {
                    found = true;
                    break;
                }
            }
            if(found)
                return true;
        }
        return false;

    }


    /**
     * Applies shouldRemoveElement to each entry of a list in place. It also switches on buttons
     * whose item is already a favorite or whose form field is set, and on tablets copies "pad"
     * keys over their plain keys.
     */
    @SuppressWarnings("unchecked")
	private void processTagsArray(ArrayList<HashMap<String, Object>> uelements) {
        if(uelements != null)
        {
            // Stored keys come from the secured "datastore" bundle, which ss_k_ writes; an empty
            // map stands in when there is none.
            HashMap<String,Object> dataStore = (HashMap<String,Object>)SecuredStorage.getSecuredBundle("datastore");
            if(dataStore == null)
                dataStore = new HashMap<String,Object>();

            // Entries are collected and removed after the loop, so the loop's indices stay valid.
            ArrayList<HashMap<String,Object>> toRemove = new ArrayList<HashMap<String,Object>>();
            for(int i = 0; i < uelements.size(); i++) {
                HashMap<String,Object> element = uelements.get(i);

                if ( shouldRemoveElement(element,dataStore) ) {
                    toRemove.add(element);
                }

                //If the button's item is already a favorite, toggle the button
                if(buttons != null && buttons.contains(element)) {
                    // "afavcat" names a favorites category, and "afavitm" the item to look for.
                    // The button is switched when a stored entry has that itm and either has no
                    // "appc_favs_key" or one equal to "afavkey".
                    if(element.containsKey("afavcat")) {
                        String df = "appc_favs"+getString(element, "afavcat");
                        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                        if(favs.size()>0) {
                            for(int f=0; f< favs.size(); f++)
                            {
                                HashMap<String,Object> fv = favs.get(f);
                                if(fv.get("itm")!=null && element.get("afavitm")!=null && getString(fv,"itm").equals(getString(element,"afavitm")))
                                    //check if favorite key is set
                                    if((fv.get("appc_favs_key")!=null && element.get("afavkey")!=null && getString(fv,"appc_favs_key").equals(getString(element,"afavkey"))) || fv.get("appc_favs_key")==null)
                                        toggleb_(new ArrayList<String>(Arrays.asList(""+buttons.indexOf(element))));
                            }
                        }

                    } else if(element.containsKey("aformgid") && element.containsKey("aformkey")) {
                        //If predefined form is set, set selected button
                        HashMap<String,Object> gidData = UtilitiesClass.dataForForm(getString(element, "aformgid"));
                        // A non-empty value under "aformkey" in the form "aformgid" also switches
                        // the button on.
                        String df = getVarValueString(gidData, gidData, getString(element, "aformkey"), "");
                        if(df.length() > 0)
                            toggleb_(new ArrayList<String>(Arrays.asList(""+buttons.indexOf(element))));
                    }
                }
                // On tablets each key containing "pad" is copied to the key without its first
                // three characters, so "padw" overrides "w". The copy is iterated because the
                // element itself changes.
                if(GlobalSettings.deviceIsTablet) {
                    HashMap<String,Object> elementTemp = new HashMap<String, Object>(element);
                    Iterator<String> eIT = elementTemp.keySet().iterator();
                    while(eIT.hasNext()) {
                        String key = eIT.next();
                        if(key.contains("pad")) {
                            element.put(key.substring(3, key.length()), elementTemp.get(key));
                        }
                    }
                }

            }
            for(int i = 0; i < toRemove.size(); i++) {
            	uelements.remove(toRemove.get(i));
            }
        }
    }


    /**
     * Applies the tablet "pad" overrides to configs, except "padvt", then filters buttons,
     * elements and menu elements. The buttons go first so their switched state is in place before
     * the bars are built.
     */
    private void processTags()
    //resolve tags
    {
        if(GlobalSettings.deviceIsTablet && configs != null) {
            HashMap<String,Object> cfgTemp = new HashMap<String, Object>(configs);
            Iterator<String> cfgIT = cfgTemp.keySet().iterator();
            while(cfgIT.hasNext()) {
                String key = cfgIT.next();
                if(key.contains("pad") && !key.equals("padvt")) {
                    configs.put(key.substring(3, key.length()), cfgTemp.get(key));
                }

            }
        }
        processTagsArray(buttons);
        processTagsArray(elements);
        processTagsArray(menuElements);
    }


    /**
     * Builds the screen from configs. Orientation, background colour, scripts, image flags and the
     * child setup run every time. Everything under firstRun runs on the first call only:
     * registering the view, background media, tab bar, toolbar, navigation bar, ads and child
     * placement.
     */
    public void configureView() {

        if (firstRun) {
            configureStarted();

            // avi comes from the "avi" config, or from the current time in milliseconds, which is
            // then written back to configs.
            if (avi == null) {
                if (configs.get("avi") != null) {
                    avi = configs.get("avi").toString();
                }
                else {
                    avi = String.valueOf(System.currentTimeMillis());
                    configs.put("avi", avi);
                }
            }

            // Registering under avi lets actions aimed at this view find it; queued actions run
            // once, avi first, then navz.
            GlobalSettings.activeViews.put(avi, this);

            if (GlobalSettings.queuedActions.get(avi) != null) {
                new ActionManager().performActions(GlobalSettings.queuedActions.remove(avi), this);
            }
            else if (GlobalSettings.queuedActions.get(navz) != null) {
                new ActionManager().performActions(GlobalSettings.queuedActions.remove(navz), this);
            }

            // Back navigation is allowed unless "allowback" is set to something other than "yes".
            allowBack = getVarValueString(configs, configs, "allowback", "yes").equals("yes");
        }

        // Modal views get a bordered Cancel button on the left of the navigation bar that runs
        // closeModal, unless "hmcb" holds a value other than "no".
        if (isModal) {
            String closeButton = getVarValueString(configs, configs, "hmcb", "no");

            if (closeButton.equals("no")) {
                HashMap<String, Object> buttonClose = new HashMap<String, Object>();
                buttonClose.put("a", "closeModal");
                buttonClose.put("p", "ln");
                buttonClose.put("t", localizedString("Cancel"));
                buttonClose.put("br", "yes");

                if (buttons == null) {
                    buttons = new ArrayList<HashMap<String, Object>>();
                }

                buttons.add(buttonClose);
            }
        }

        // A split master with more than one view on the stack gets a bordered Back button that
        // runs pop, unless a left-side button already exists. It reads widgetParent.avi, so
        // widgetParent must be set here.
        if (isSplitMaster && parentActivity.viewStack.size() > 1) {
            // I am the split view master and there's a list beneath me, display a back button to popBack
            boolean ok = true;

            if (buttons == null) {
                buttons = new ArrayList<HashMap<String, Object>>();
            }

            for (int i = 0; i < buttons.size(); i++) {
                HashMap<String, Object> button = buttons.get(i);
                String position = getVarValueString(button, button, "p", "");

                if (position.equals("ln")) {
                    ok = false;
                    break;
                }
            }

            if (ok) {
                HashMap<String, Object> buttonClose = new HashMap<String, Object>();
                buttonClose.put("a", "pop");
                buttonClose.put("p", "ln");
                buttonClose.put("t", localizedString("Back"));
                buttonClose.put("tavi", widgetParent.avi);
                buttonClose.put("br", "yes");
                buttons.add(buttonClose);
            }
        }

        // Tags are resolved before the bars are built, so dropped buttons never appear and
        // switched ones already carry their state.
        processTags();

        // Orientation is only handled for full-screen views outside app start. Widgets inherit it
        // from the page that hosts them.
        if (widgetParent == null && !GlobalSettings.startApp) {
            String portraitAllowedStr = getVarValueString(configs, configs, "paa", GlobalSettings.portraitAllowed ? "yes" : "no");
            String landscapeAllowedStr = getVarValueString(configs, configs, "laa", GlobalSettings.landscapeAllowed ? "yes" : "no");

            if (portraitAllowedStr.equals("yes")) {
                portraitAllowed = true;
            }
            else {
                portraitAllowed = false;
            }

            if (landscapeAllowedStr.equals("yes")) {
                landscapeAllowed = true;
            }
            else {
                landscapeAllowed = false;
            }

            // With neither orientation allowed, portrait is forced, so one orientation is always
            // permitted.
            if (!landscapeAllowed && !portraitAllowed) {
                portraitAllowed = true;
            }

            // The codes passed to UtilitiesClass.setOrientation are the same as in onResume().
            // With both orientations allowed, the current orientation is worked out from the
            // screen size.
            if (portraitAllowed && landscapeAllowed) {
                UtilitiesClass.setOrientation(parentActivity, 0);

                if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
                    GlobalSettings.currentOrientationIsLandscape = true;
                }
                else {
                    GlobalSettings.currentOrientationIsLandscape = false;
                }
            }
            else if (portraitAllowed == false) {
                GlobalSettings.currentOrientationIsLandscape = true;
                UtilitiesClass.setOrientation(parentActivity, 1);
            }
            else if (portraitAllowed && !landscapeAllowed) {
                GlobalSettings.currentOrientationIsLandscape = false;
                UtilitiesClass.setOrientation(parentActivity, 2);
            }
        }

        // Image URL suffix: "@2x" on retina screens, else "@ipad" on tablets, else none. The value
        // is global, so each configured view sets it for all.
        GlobalSettings.urlSuffix = ImageUtilities.hasRetina() ? "@2x" : (GlobalSettings.deviceIsTablet ? "@ipad" : "");

        // Background colour order: "bc" if set, then clear when "clear" is "yes", then white for a
        // full page or clear inside a widget.
        if (configs.get("bc") != null) {
            this.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
        }
        else if (getVarValueString(configs, configs, "clear", "no").equals("yes")) {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            if (widgetParent == null) {
                this.setBackgroundColor(Color.WHITE);
            }
            else {
                this.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Both image names are kept so onConfigurationChanged() can switch images when the
        // orientation changes.
        bi = getVarValueString(configs, configs, "bi", null);
        lbi = getVarValueString(configs, configs, "lbi", null);
        currentbi = backgroundImage();

        // Rebuilt on every configure, so a changed "func" list takes effect.
        addScripts();

        // Children, bars and background media are built only on the first run; later calls only
        // refresh settings and the child.
        if (firstRun) {
            // The subclass creates its content view; it gets R.id.childView so that layout rules
            // and later lookups can find it.
            childView = initializeChild();

            if (childView != null) {
                childView.setId(R.id.childView);
            }

            // Each "la" entry becomes an action performed on this view, in page order.
            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    ActionManager newAction = new ActionManager();
                    newAction.performAction(newAction.actionFromDictionary(actions.get(i)), this);
                }
            }

            // A "bv" config plays a looping background video. An http value is streamed; any other
            // value is a path under intFilesDir, copied there from the app assets the first time.
            if (configs.get("bv") != null) {
                this.setBackgroundColor(Color.TRANSPARENT);
                final FrameLayout cover = new FrameLayout(parentActivity);
                RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                cover.setLayoutParams(coverParams);
                cover.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));

                vv = new VideoView(parentActivity);
                if (configs.get("bv").toString().startsWith("http")) {
                    uri = Uri.parse(configs.get("bv").toString());
                    vv.setVideoURI(uri);
                }
                else {
                    String videofile = GlobalSettings.intFilesDir + configs.get("bv");
                    File file = new File(videofile);

                    // Names that resolve outside intFilesDir, for example with "..", are refused
                    // with a toast, and no video is set.
                    if (!isInsideFolder(file, String.valueOf(GlobalSettings.intFilesDir))) {
                        DebugClass.Log("ERROR: Video path is outside the files folder");
                        Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                    }
                    else if (!file.exists()) {
                        // First use: the asset with the same name is copied into intFilesDir in 1
                        // KB chunks. Any failure shows "Video not found" and leaves the video
                        // unset.
                        try {
                            // Create the containing folder, not a folder at the file's own path
                            File folder = file.getParentFile();

                            if (folder != null) {
                                folder.mkdirs();
                            }

                            InputStream myInput = parentActivity.getAssets().open(configs.get("bv").toString());
                            OutputStream myOutput = new FileOutputStream(videofile);

                            byte[] buffer = new byte[1024];
                            int length;

                            while ((length = myInput.read(buffer)) > 0) {
                                myOutput.write(buffer, 0, length);
                            }

                            myOutput.flush();
                            myOutput.close();
                            myInput.close();

                            // The copied file is made readable by everyone, not only the owner.
                            file.setReadable(true, false);

                            uri = Uri.parse(videofile);
                            vv.setVideoURI(uri);
                        }
                        catch (Exception e) {
                            DebugClass.Log("ERROR: Could not copy the video");
                            Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        uri = Uri.parse(videofile);
                        vv.setVideoURI(uri);
                    }
                }

                vv.setHorizontalScrollBarEnabled(false);
                vv.setVerticalScrollBarEnabled(false);
                vv.setClickable(false);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

                // The video is centred under the navigation bar and above the toolbar when "tlv"
                // is "yes", otherwise above the tab bar when one is shown.
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);

                if (getVarValueString(configs, configs, "tlv", "no").equals("yes")) {
                    lp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                }
                else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null) {
                    lp.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                }

                vv.setLayoutParams(lp);
                vv.start();

                // The cover hides the video until its first frame is ready, then is removed. It is
                // painted with the "bc" colour, white without one.
                vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        removeView(cover);
                    }
                });

                // When the video ends it is rewound and started again, so it loops for as long as
                // the view shows it.
                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                    }
                });

                // The cover is added after the video, so it is drawn on top until onPrepared()
                // removes it.
                addView(vv);
                addView(cover);
            }
            else if (currentbi != null) {
                ImageView imageView = new ImageView(parentActivity);
                imageView.setId(R.id.backgroundImage);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);

                if (getVarValueString(configs, configs, "tlv", "no").equals("yes")) {
                    params.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                }
                else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null) {
                    params.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                }

                imageView.setLayoutParams(params);

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.width = UtilitiesClass.getWidth();
                imgreq.height = UtilitiesClass.getHeight();
                imgreq.activity = false;
                imgreq.url = currentbi;
                imgreq.backgroundLayout = this;
                imgreq.imageView = imageView;

                // Content mode comes from "bim", default "afl".
                imgreq.contentMode = getVarValueString(configs, configs,"bim","afl");

                // Tracked so recycleImages() and restoreImages() can free and reload it.
                imgsToLoad.put(imgreq.imageView, imgreq);

                ImageManager.getInstance().getImage(imgreq);

                addView(imageView);
            }

            // Full-screen pages take over the shared tab bar and show it unless "tbv" is "no";
            // widgets and views that ignore navigation configs leave it alone.
            if (GlobalSettings.tabBarView != null && ignoreNavigationConfigs == false && widgetParent == null) {
                GlobalSettings.tabBarView.setCurrentView(this);
                GlobalSettings.tabBarView.fitTabs();

                if (getVarValueString(configs, configs, "tbv", "yes").equals("no")) {
                    GlobalSettings.tabBarView.setVisibility(View.GONE);
                }
                else {
                    GlobalSettings.tabBarView.setVisibility(View.VISIBLE);
                }
            }

            // Created even when there are no buttons, so addNavigationbarButtons() and the disable
            // and swap methods can loop over it.
            navBarButtons = new ArrayList<HashMap<String, Object>>();

            if (buttons != null && buttons.size() > 0) {
                toolBarButtons = new ArrayList<HashMap<String, Object>>();

                for (int i = 0; i < buttons.size(); i++) {
                    HashMap<String, Object> tempButton = buttons.get(i);
                    // Every button starts enabled. The touch handlers cast "enabled" to a String,
                    // so this entry must exist before any touch arrives.
                    tempButton.put("enabled", "true");

                    // "ln", "tn" and "rn" buttons go to the left, centre and right of the
                    // navigation bar; "t" buttons go to the toolbar; others are not shown.
                    if (tempButton.get("p") != null) {
                        if (tempButton.get("p").equals("ln") || tempButton.get("p").equals("tn") || tempButton.get("p").equals("rn")) {
                            navBarButtons.add(tempButton);
                        }
                        else if (tempButton.get("p").equals("t")) {
                            toolBarButtons.add(tempButton);
                        }
                    }
                }

                if (ignoreNavigationConfigs || menuBarChild) {
                    // We know for a fact we don't want the table bar, but we want its buttons
                    // This happens for switchers, dialogs, etc.
                }
                else {
                    // The toolbar colour comes from "tlt", then "nbt", then the default. The last
                    // argument says whether a visible tab bar lies below the toolbar.
                    mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(), getVarValueString(configs, configs, "tli", null), UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "tlt", getVarValueString(configs, configs, "nbt", "6e85a2"))), getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null);

                    loadMenuItems();
                    // The items are fitted to the screen width, or to the widget's width converted
                    // to pixels inside a widget.
                    int tempWidth = UtilitiesClass.getWidth();

                    if (widgetParent != null) {
                        tempWidth = UtilitiesClass.iPhoneXToAndroid(width);
                    }

                    mMenu.fitItems(tempWidth);

                    addView(mMenu.getToolbar());

                    // The toolbar is built whenever there are buttons, but stays hidden unless
                    // "tlv" is "yes"; tlv_ can show it later.
                    if (getVarValueString(configs, configs, "tlv", "no").equals("no")) {
                        mMenu.setVisibility(false);
                    }

                }
            }

            // The navigation bar is built unless "nbv" is not "yes", the view is a menu-bar child,
            // or navigation configs are ignored.
            if (getVarValueString(configs, configs, "nbv", "yes").equals("yes") && !menuBarChild && ignoreNavigationConfigs == false) {
                navigationBarLayout = new RelativeLayout(parentActivity);
                navigationBarLayout.setId(R.id.myTitleBarLayout);

                // An "nbl" logo image replaces the title text.
                if (configs.get("nbl") != null) {
                    navigationBarLogo = new ImageView(parentActivity);

                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();

                    imgreq.url = getString(configs, "nbl");
                    imgreq.activity = false;
                    imgreq.fadein = false;
                    imgreq.imageView = navigationBarLogo;

                    imgreq.contentMode = getVarValueString(configs, configs, "nblcm", "aft");

                    ImageManager.getInstance().getImage(imgreq);

                    if (configs.get("nblw") != null) {
                        // With "nblw" the logo has that scaled width. "nbla" "r" pushes it to the
                        // right edge, "c" centres it with a left margin, and other values align it
                        // left. For example, a 720 px screen and a 200 px logo give a margin of
                        // 520 for "r" and 260 for "c".
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getVarValueIntegerRatio(configs, configs, "nblw", -1), android.view.ViewGroup.LayoutParams.MATCH_PARENT);

                        if (configs.get("nbla") != null) {
                            String alignment = getVarValueString(configs, configs, "nbla", "c");

                            if (alignment.equals("r")) {
                                params.setMargins(UtilitiesClass.getWidth() - getVarValueIntegerRatio(configs, configs, "nblw", -1), 0, 0, 0);
                            }
                            else if (alignment.equals("c")) {
                                params.setMargins((UtilitiesClass.getWidth() - getVarValueIntegerRatio(configs, configs, "nblw", -1)) / 2, 0, 0, 0);
                            }
                            else {
                                // Left
                                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                        }
                        else if (configs.get("nblx") != null) {
                            params.setMargins(getVarValueIntegerRatio(configs, configs, "nblx", -1), 0, 0, 0);
                        }
                        else {
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }

                        navigationBarLogo.setLayoutParams(params);
                    }
                    else {
                        // By default center in Parent
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        navigationBarLogo.setLayoutParams(params);
                    }

                    navigationBarLayout.addView(navigationBarLogo);
                }

                // viewRotated() sets the bar's layout params with its height at once, before any
                // button is added. addNavigationbarButtons() sizes buttons from that height.
                viewRotated();

                // Three containers: the left and right ones hug their edges with 5 px margins, and
                // the centre one sits between them. centerInCenterNavigation centres "tn" buttons
                // inside it.
                leftNavigation = new LinearLayout(parentActivity);
                leftNavigation.setOrientation(LinearLayout.HORIZONTAL);
                leftNavigation.setId(R.id.leftNavigation);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.setMargins(5, 0, 0, 0);
                leftNavigation.setLayoutParams(param);
                centerNavigation = new RelativeLayout(parentActivity);
                centerNavigation.setId(R.id.centerNavigation);
                RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                param1.addRule(RelativeLayout.CENTER_IN_PARENT);
                param1.addRule(RelativeLayout.RIGHT_OF, R.id.leftNavigation);
                param1.addRule(RelativeLayout.LEFT_OF, R.id.rightNavigation);
                centerNavigation.setLayoutParams(param1);
                rightNavigation = new LinearLayout(parentActivity);
                rightNavigation.setOrientation(LinearLayout.HORIZONTAL);
                rightNavigation.setId(R.id.rightNavigation);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                param2.addRule(RelativeLayout.CENTER_VERTICAL);
                param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param2.setMargins(0, 0, 5, 0);
                rightNavigation.setLayoutParams(param2);
                centerInCenterNavigation = new LinearLayout(parentActivity);
                centerInCenterNavigation.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                param3.addRule(RelativeLayout.CENTER_IN_PARENT);
                centerInCenterNavigation.setLayoutParams(param3);
                centerNavigation.addView(centerInCenterNavigation);
                navigationBarLayout.addView(leftNavigation);
                navigationBarLayout.addView(centerNavigation);
                navigationBarLayout.addView(rightNavigation);
                addNavigationbarButtons();

                // A translucent bar ("nbtl" "yes") keeps the first six characters of the "nbt"
                // colour and appends "cc"; for example "6e85a2ff" becomes "6e85a2cc".
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    String trans = getVarValueString(configs, configs, "nbt", "6e85a2");

                    if (trans.length() > 6) {
                        trans = trans.substring(0, 6);
                    }

                    trans = trans + "cc";

                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(trans));
                }
                else {
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));
                }

                // With no centre buttons, the empty centre container is dropped, and a title from
                // the localized "title" config is added unless a logo is shown.
                if (centerInCenterNavigation.getChildCount() == 0) {
                    // There's no view for the center in the center navigation bar. Dispose of this view
                    centerNavigation.removeView(centerInCenterNavigation);

                    if (configs.get("nbl") == null) {
                        navigationBarTitle = new TextViewCustomFont(parentActivity);
                        navigationBarTitle.setId(R.id.navigationBarTitle);

                        navigationBarTitle.setCustomText(getVarValueLocalizedString(configs, configs, "title", ""));

                        navigationBarTitle.setSingleLine();
                        navigationBarTitle.setEllipsize(TextUtils.TruncateAt.END);

                        // The title is one line, cut with an ellipsis. Its font comes from "nbf",
                        // its size from "nbs" (16 sp by default), its colour from "nbc" and its
                        // alignment from "nba".
                        navigationBarTitle.setTypeface(getVarValueString(configs, configs, "nbf", "defaultBold"));
                        navigationBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, getVarValueInteger(configs, configs, "nbs", 16));
                        navigationBarTitle.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "ffffff")));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(UtilitiesClass.getAlignmentList(getVarValueString(configs, configs, "nba", "c")));
                        navigationBarTitle.setLayoutParams(params);
                        navigationBarTitle.setPadding(10, 0, 10, 0);
                        centerNavigation.addView(navigationBarTitle);
                    }
                }

                addView(navigationBarLayout);
            }
        }

        // These image flags are read on every configure: "ia" and "ifi" default to on, "iasync" to
        // off, and "icm" to "afl".
        if (getVarValueString(configs, configs, "ia", "yes").equals("no")) {
            imageShowActivity = false;
        }
        else {
            imageShowActivity = true;
        }

        if (getVarValueString(configs, configs, "ifi", "yes").equals("no")) {
            imageFadeIn = false;
        }
        else {
            imageFadeIn = true;
        }

        if (getVarValueString(configs, configs, "iasync", "no").equals("no")) {
            imageAsync = false;
        }
        else {
            imageAsync = true;
        }

        imageContentMode = getVarValueString(configs, configs, "icm", "afl");

        // Without a local content source the subclass configures its child now; otherwise the
        // source's result arrives through setElementsAndContinue().
        if (!shouldLoadElements) {
            configureChild();
        }
        else {
            cs = UtilitiesClass.getLocalCSOfType(getString(configs, "lcst"));

            // Without a source of that type the method stops here, so firstRun stays true and no
            // ads, child placement or analytics follow.
            if (cs == null) {
                return;
            }
            // Register for favorite notifications
            if (cs instanceof LCSFavorites) {
                registerForFavoritesChangedNotifications();
            }

            // The source receives the page's "lcs" and "lcspr" configs, its template, its configs
            // and its current elements, and then retrieves.
            cs.delegate = this;
            cs.source = getVarValueString(configs, configs, "lcs", "");
            cs.params = getVarValueString(configs, configs, "lcspr", "");
            cs.templ = elementTemplate;
            cs.configs = configs;
            cs.elements = elements;

            cs.retrieve();
        }

        if (childView != null && firstRun) {
            // Configure ads
            String adNetworkPad = getVarValueString(configs, configs, "adn", GlobalSettings.adn);

            // Ads need "ad" "yes", an ad network other than empty or "none" (from "adn" or the
            // global setting), and a global ad key. The "dropads" bundle that dropads_ stores
            // blocks them, except in test mode.
            if (getVarValueString(configs, configs, "ad", "no").equals("yes") && !adNetworkPad.equals("") && !adNetworkPad.equals("none") && !GlobalSettings.adk.equals("") && (!SecuredStorage.bundleExists("dropads") || GlobalSettings.testMode)) {
                adManager = new AdManager(parentActivity, this, adNetworkPad, getVarValueString(configs, configs, "adk", GlobalSettings.adk), getVarValueString(configs, configs, "adspace", GlobalSettings.adspace), getVarValueString(configs, configs, "adp", "bottom"), getVarValueInteger(configs, configs, "ads", 1), getVarValueInteger(configs, configs, "adr", 30), getVarValueString(configs, configs, "tlv", "no").equals("yes") , GlobalSettings.tabBarView != null && widgetParent == null && getVarValueString(configs, configs, "tbv", "yes").equals("yes"));
            }

            // WebViews keep their own background; other child views are made transparent so the
            // page background shows through.
            if (!(childView instanceof WebView)) {
                childView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Only when the child is placed here, on the first run; with a local content source,
            // setElementsAndContinue() places it instead.
            if (firstRun && !shouldLoadElements) {
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    // Under a translucent bar the child fills the whole view, and the bars are
                    // brought back on top of it.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f);

                    childView.setLayoutParams(params);
                    addView(childView);

                    if (navigationBarLayout != null) {
                        navigationBarLayout.bringToFront();
                    }

                    if (mMenu != null) {
                        mMenu.getToolbar().bringToFront();
                    }

                }
                else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

                    boolean nb = navigationBarLayout != null;
                    boolean adUp = false;
                    boolean adDown = false;

                    if (adManager != null) {
                        String adPositionPad = getVarValueString(configs, configs, "adp", "bottom");

                        if (adPositionPad.equals("top")) {
                            adUp = true;
                        }
                        else {
                            adDown = true;
                        }
                    }

                    // Top edge: below a top ad, else below the navigation bar. Bottom edge: above
                    // a bottom ad, else above a visible toolbar, else above a visible tab bar.
                    if (adUp) {
                        params.addRule(RelativeLayout.BELOW, R.id.adwhirl_layout);
                    }
                    else if (nb) {
                        params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
                    }

                    if (adDown) {
                        params.addRule(RelativeLayout.ABOVE, R.id.adwhirl_layout);
                    }
                    else if (getVarValueString(configs, configs, "tlv", "no").equals("yes") && mMenu != null) {
                        params.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout);
                    }
                    else if (getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null) {
                        params.addRule(RelativeLayout.ABOVE, R.id.tabbar_layout);
                    }

                    childView.setLayoutParams(params);
                    addView(childView);
                }

                // "oa" sets the child's opacity at once and becomes currentAlpha, the starting
                // point for setalpha_d_.
                if (getVarValueString(configs, configs, "oa", null) != null) {
                    currentAlpha = Float.valueOf(getString(configs, "oa"));
                    AlphaAnimation aa = new AlphaAnimation(0f, currentAlpha);

                    aa.setDuration(0);
                    aa.setFillAfter(true);

                    childView.startAnimation(aa);
                }
            }
        }

        // Called on every configure, after the child has been placed.
        refreshElements();

        if (GlobalSettings.startApp) {
            parentActivity.hideSplashScreen();
        }

        // Cleared only after the first complete configure; later calls skip the one-time setup.
        firstRun = false;

        trackAnalytics();

        // A split master shows its first element's target straight away.
        if (isSplitMaster) {
            select_(new ArrayList<String>(Arrays.asList("0")));
        }
    }


    /**
     * True only when the file's canonical path lies strictly below folder. For example, base
     * "/a/files" accepts "/a/files/v.mp4" but rejects "/a/files2/v.mp4", "/a/files/../x" and the
     * folder itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, String folder) {
        try {
            String base = new File(folder).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

	
	
	//Pause, recycle images, recreate images, resume, etc
	public void onPause(boolean modal) {
		// Pauses the view as it leaves the screen. Queued actions for this avi are dropped, and a
		// modal over the view leaves activeView true. Then the background time is stored, the
		// keyboard hidden, the video stopped, map location stopped and the orientation recorded.
		if (avi!=null) {
			GlobalSettings.queuedActions.remove(avi);
		}
		if (!modal) {
			activeView=false;
			
		}
			enterBackground();

		
		if (childView!=null) {
			InputMethodManager mgr = (InputMethodManager) childView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(childView.getWindowToken(), 0);
		}
		// stopPlayback releases the video; onResume() sets the URI again and restarts it.
		if (vv!=null) vv.stopPlayback();
		if (this instanceof MapViewController) ((MapViewController)this).stopRequestLocation();
		
		// Compared in onResume() to decide whether the navigation bar must be rebuilt for a new
		// orientation.
		lastSeenInLandscape=GlobalSettings.currentOrientationIsLandscape;
	}

	
	/**
	 * Frees the bitmaps of every tracked image while keeping the requests, so restoreImages() can
	 * load them again. For requests with a left cap, a TableLayout at index 0 of the request's
	 * background layout is also removed.
	 */
	public void recycleImages() {
		if (imgsToLoad!=null) {
			for (Entry<ImageView, ImageRequest> img : imgsToLoad.entrySet()) {
				ImageView imageView = img.getKey();
				ImageRequest imgreq = img.getValue();
				
				if (imgreq.leftCap>0 && imgreq.backgroundLayout.getChildAt(0) instanceof TableLayout) {
					imgreq.backgroundLayout.removeViewAt(0);
				}
				
				if (imageView.getBackground()!=null) {
					imageView.getBackground().setCallback(null);
				    imageView.setBackgroundDrawable(null);
				} 
				imageView.setImageBitmap(null);
			}
		}
	}

	
	/**
	 * Requests every tracked image again. The map is cloned because erasable requests are removed
	 * from it during the loop; those are loaded this one time and then no longer tracked.
	 */
	@SuppressWarnings("unchecked")
	public void restoreImages() {
		if (imgsToLoad!=null) {
			HashMap<ImageView, ImageRequest> temp = (HashMap<ImageView, ImageRequest>) imgsToLoad.clone();
			for (Entry<ImageView, ImageRequest> imgcnt : temp.entrySet()) {
				ImageRequest img = imgcnt.getValue();
				if (img.eraseable) imgsToLoad.remove(imgcnt.getKey());
				ImageManager.getInstance().getImage(img);
			}
		}
	}

	
	/**
	 * Makes this the current view and re-applies the state onPause() changed: video, orientation,
	 * tab bar, map location, background refresh, rotation and bar sizes.
	 */
	public void onResume() {
		activeView=true;
		if (vv!=null) {
			vv.setVideoURI(uri);
			vv.start();
		}
		
		GlobalSettings.currentView=this;
		
		// The orientation is worked out from the screen size before anything depends on it.
		if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()) {
			GlobalSettings.currentOrientationIsLandscape=true;
		} else {
			GlobalSettings.currentOrientationIsLandscape=false;
		}

		if (navigationBarLayout!=null) {
			// While music is loading, playing or paused, the navigation buttons are rebuilt. The
			// music indicator is only added while loading or playing, so a paused player loses it.
			if (GlobalSettings.mediaController.mState==State.Loading || GlobalSettings.mediaController.mState==State.Playing || GlobalSettings.mediaController.mState==State.Paused) {
				toggleEQWButton();
			}
		}
		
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
		
		// Only configured views run exitBackground(), which may refresh the page and resumes ads.
		if (configs!=null) exitBackground();
		
		if (widgetParent==null && configs!=null) {
			if (getVarValueString(configs, configs, "paa", GlobalSettings.portraitAllowed?"yes":"no").equals("yes"))
				portraitAllowed=true;
			else
				portraitAllowed=false;
			
			if (getVarValueString(configs, configs, "laa", GlobalSettings.landscapeAllowed?"yes":"no").equals("yes"))
				landscapeAllowed=true;
			else
				landscapeAllowed=false;
			
			if (!landscapeAllowed && !portraitAllowed) portraitAllowed=true;
			
			// orientation codes understood by UtilitiesClass.setOrientation: 0 any, 1 landscape, 2 portrait
			if (portraitAllowed && landscapeAllowed) {
				UtilitiesClass.setOrientation(parentActivity, 0);
				if (UtilitiesClass.getHeight()<UtilitiesClass.getWidth()) {
					GlobalSettings.currentOrientationIsLandscape=true;
				} else {
					GlobalSettings.currentOrientationIsLandscape=false;
				}
			} else if (!portraitAllowed) {
				GlobalSettings.currentOrientationIsLandscape=true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (!landscapeAllowed) {
				GlobalSettings.currentOrientationIsLandscape=false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			}
		}
		
		if (navigationBarLayout!=null) {
			// viewRotated() runs only when the orientation differs from the one recorded in
			// onPause().
			if (lastSeenInLandscape!=GlobalSettings.currentOrientationIsLandscape) {
				viewRotated();
			}
		}
		
		if (GlobalSettings.tabBarView!=null) GlobalSettings.tabBarView.fitTabs();
		
		if (mMenu!=null) 
			if (widgetParent!=null)
				mMenu.fitItems(UtilitiesClass.iPhoneXToAndroid(width));
			else
				mMenu.fitItems(UtilitiesClass.getWidth());
		
		// Set once any element has used a "fav_" value; reloadData() does nothing here unless a
		// subclass overrides it.
		if (shouldReloadOnAppear) {
			reloadData();
		}
			
	}

	
	/**
	 * Copies tablet "pad" keys over their plain keys in configs (except "padvt"), elements and
	 * buttons. For example "padh" replaces "h". Unlike processTags(), nothing is filtered.
	 */
	public void replacePadSettings() {
		if (configs!=null) {
			HashMap<String, Object> cfgTemp = new HashMap<String, Object>(configs);
			for (String key : cfgTemp.keySet() ) {
			    if (key.contains("pad") && !key.equals("padvt")) {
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

	
	/**
	 * DataSource failure callback.
	 */
	@Override
	public void failed() {
		networkError = true;
		networkUnavailable();
	}

	
	/**
	 * Only before the first successful configure, a scrolling placeholder with an icon and a
	 * "Network unavailable" message fills the view. The tab bar and toolbar stay usable, so the
	 * user can leave the page.
	 */
	public void networkUnavailable() {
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
			
			// The tab bar is shown even if the page would hide it, since the page's configs never
			// arrived.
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
			this.addView(sv);
			// Keeps the splash image above the placeholder.
			if (splashScreen!=null) splashScreen.bringToFront();
		}
	}

	
	/**
	 * Bubble sort in place, returning the same list, or null for null. Each pass shrinks the range
	 * by one, because the largest value has reached the end. For example [3,1,2] becomes [1,3,2]
	 * and then [1,2,3], and a pass without swaps stops the loop.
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
		// The swap: after removing index i, the former i+1 sits at i; removing it and putting it
		// back at i keeps it there, and the saved value goes in after it.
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
	public static String getVarValueString(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		// When hash and configs are the same map only configs is read; otherwise hash, then
		// configs, then the default. For example, element {"t":"A"} and configs {"t":"B","c":"x"}
		// give "A" for "t", "x" for "c" and the default for anything else.
		return hash != configs ? (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)) : ((configs.get(key)!=null) ? getString(configs,key) : default_value);
	}

	
	public static String getVarValueStringLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		// In landscape the key is first tried with an "l" prefix in hash and configs, then
		// plainly. For "w", an "lw" in configs beats a "w" in the element.
		String landscapeKey = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + key;
		return hash != configs ? (hash.get(landscapeKey)!=null ? getString(hash, landscapeKey) : (configs.get(landscapeKey)!=null ? getString(configs,landscapeKey) : (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)))) : ((configs.get(landscapeKey)!=null) ? getString(configs,landscapeKey) : ((configs.get(key)!=null) ? getString(configs,key) : default_value));
	}

	
	/**
	 * Looks the text up in the locale table and returns the text itself when there is no
	 * translation or no table.
	 */
	public static String localizedString(String string) {
		if (GlobalSettings.localeStrings!=null && GlobalSettings.localeStrings.get(string)!=null)
			return GlobalSettings.localeStrings.get(string).toString();
		else
			return string;
	}

	
	/**
	 * The same lookup as getVarValueString, with the result, or the default, passed through
	 * localizedString.
	 */
	public static String getVarValueLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		String result = hash != configs ? (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)) : ((configs.get(key)!=null) ? getString(configs,key) : default_value);
		
		return localizedString(result);
	}

	
	//Returns an array of Strings from a HashMap or default array
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getVarArrayString(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		// Splits the found value on "::". The -1 limit keeps empty parts, so "a::b::" gives "a",
		// "b" and "". A null default with no value gives null.
		String result = hash != configs ? (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)) : ((configs.get(key)!=null) ? getString(configs,key) : default_value);
		return (result!=null) ? new ArrayList(Arrays.asList(result.split("::", -1))) : null;
	}

	
	//Returns an array of Strings from a HashMap or default localized array
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getVarArrayLocalizedString(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		// As getVarArrayString, with each part localized on its own.
		String result = hash != configs ? (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)) : ((configs.get(key)!=null) ? getString(configs,key) : default_value);
		if (result!=null) {
			String resultsArray[] = result.split("::", -1);
			for (int i=0; i<resultsArray.length; i++) {
				resultsArray[i] = localizedString(resultsArray[i]);
			}
			return new ArrayList<String>(Arrays.asList(resultsArray));
		} else return null;
	}

	
	//Returns an array of Integers from a HashMap or default array
	public static ArrayList<Integer> getVarArrayInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, String default_value) {
		// Splits on "::" and parses each non-empty part as an int, so "10::::20" gives [10, 20]. A
		// part such as "2.5" throws NumberFormatException.
		String result = hash != configs ? (hash.get(key)!=null ? getString(hash, key) : (configs.get(key)!=null ? getString(configs,key) : default_value)) : ((configs.get(key)!=null) ? getString(configs,key) : default_value);
		if (result!=null) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			String[] temp = result.split("::", -1);
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].length()>0) {
					list.add(Integer.parseInt(temp[i]));
				}
			}
			return list;
		} else return null;
	}

	
	//Returns an Integer from a HashMap or default int	
	public static int getVarValueInteger(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, int default_value) {
		// The lookup order of getVarValueString, parsed by getInteger, which rounds and uses the
		// default for blank values.
		return hash != configs ? (hash.get(key)!=null ? getInteger(hash, key,default_value) : (configs.get(key)!=null ? getInteger(configs,key,default_value) : default_value)) : ((configs.get(key)!=null) ? getInteger(configs,key,default_value) : default_value);
	}

	
	//Same as above, checks for landscape props
	public static int getVarValueIntegerLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, int default_value) {
		// The landscape lookup order of getVarValueStringLandscape, parsed by getInteger.
		String landscapeKey = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + key;
		return hash != configs ? (hash.get(landscapeKey)!=null ? getInteger(hash, landscapeKey,default_value) : (configs.get(landscapeKey)!=null ? getInteger(configs,landscapeKey,default_value) : (hash.get(key)!=null ? getInteger(hash, key,default_value) : (configs.get(key)!=null ? getInteger(configs,key,default_value) : default_value)))) : ((configs.get(landscapeKey)!=null) ? getInteger(configs,landscapeKey,default_value) : ((configs.get(key)!=null) ? getInteger(configs,key,default_value) : default_value));
	}

	
	//Returns a Float from a HashMap or default float
	public static float getVarValueFloat(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, float default_value) {
		// The lookup order of getVarValueString, parsed with getFloat. A value that is not a
		// number throws, so callers that may meet bad data catch the exception.
		return hash != configs ? (hash.get(key)!=null ? getFloat(hash, key,default_value) : (configs.get(key)!=null ? getFloat(configs,key,default_value) : default_value)) : ((configs.get(key)!=null) ? getFloat(configs,key,default_value) : default_value);
	}

	
	//Same as above, rounds it for returning in ratio
	public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, int default_value) {
		// Reads an int value and scales it to pixels with GlobalSettings.ratioForImages, rounding.
		// For example, 20 with a ratio of 1.5 gives 30; a default of -1 becomes -2 at that ratio.
		return Math.round(((hash != configs ? (hash.get(key)!=null ? getInteger(hash, key,default_value) : (configs.get(key)!=null ? getInteger(configs,key,default_value) : default_value)) : ((configs.get(key)!=null) ? getInteger(configs,key,default_value) : default_value))*GlobalSettings.ratioForImages));
	}

	
	//Same as above, checks for landscape props
	public static int getVarValueIntegerRatioLandscape(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, int default_value) {
		// Landscape-aware lookup first, then the same scaling by ratioForImages.
		String landscapeKey = (GlobalSettings.currentOrientationIsLandscape ? "l" : "") + key;
		return Math.round(((hash != configs ? (hash.get(landscapeKey)!=null ? getInteger(hash, landscapeKey,default_value) : (configs.get(landscapeKey)!=null ? getInteger(configs,landscapeKey,default_value) : (hash.get(key)!=null ? getInteger(hash, key,default_value) : (configs.get(key)!=null ? getInteger(configs,key,default_value) : default_value)))) : ((configs.get(landscapeKey)!=null) ? getInteger(configs,landscapeKey,default_value) : ((configs.get(key)!=null) ? getInteger(configs,key,default_value) : default_value)))*GlobalSettings.ratioForImages));
	}

	
	//Same as above, uses the landscape ratio when in landscape
	public static int getVarValueIntegerRatio(HashMap<String, Object> hash, HashMap<String, Object> configs, String key, int default_value, boolean checkLandscape) {
		// Plain lookup, scaled by ratioForImagesLandscape in landscape and by ratioForImages
		// otherwise; the boolean parameter only selects this overload.
		int result = (hash != configs ? (hash.get(key)!=null ? getInteger(hash, key,default_value) : (configs.get(key)!=null ? getInteger(configs,key,default_value) : default_value)) : ((configs.get(key)!=null) ? getInteger(configs,key,default_value) : default_value));
		if (GlobalSettings.currentOrientationIsLandscape)
			return Math.round((result)*GlobalSettings.ratioForImagesLandscape);
		else
			return Math.round((result)*GlobalSettings.ratioForImages);
	}

	
	//Returns a rounded Integer from in-ratio coordinates
	public static int getIntegerRatio(String value) {
		// Parses the string as a float before scaling, so "12.4" with a ratio of 2 gives 25.
		return Math.round(Float.parseFloat(value)*GlobalSettings.ratioForImages);
	}

	
	//Same as above, with an Integer parameter
	public static int getIntegerRatio(int value) {
		return Math.round(value*GlobalSettings.ratioForImages);
	}

	
	//Same as above, uses the landscape ratio when in landscape
	public static int getIntegerRatio(int value, boolean checkLandscape) {
		// Picks the landscape ratio by the current orientation; the boolean parameter only selects
		// this overload.
		return (GlobalSettings.currentOrientationIsLandscape) ? Math.round((value)*GlobalSettings.ratioForImagesLandscape) : Math.round((value)*GlobalSettings.ratioForImages);
	}

	
	//Returns a String from a HashMap
	public static String getString(HashMap<String, Object> hash, String key) {
		// A missing key throws NullPointerException, which is why the getVarValue helpers check
		// get(key) first.
		return hash.get(key).toString();
	}

	//Returns an Integer from a HashMap
	public static int getInteger(HashMap<String, Object> hash, String key) {
		return getInteger(hash, key, 0);
	}

	//Same as above, with default int parameter
	public static int getInteger(HashMap<String, Object> hash, String key, int default_value) {
		String temp = hash.get(key).toString().trim();
		// The value is parsed as a float and rounded, so "2.5" gives 3 and "-2.5" gives -2. A
		// blank or whitespace-only value gives the default. A missing key throws, which is why
		// callers check get(key) first.
		return temp.length()>0 ? Math.round(Float.parseFloat(temp)) : default_value;
		
	}

	//Returns a Float from a HashMap
	public static float getFloat(HashMap<String, Object> hash, String key) {
		return getFloat(hash, key, 0.0f);
	}

	//Same as above with default float parameter
	public static float getFloat(HashMap<String, Object> hash, String key, float default_value) {
		// Blank or whitespace-only values give the default; a missing key throws, as in
		// getInteger.
		String temp = hash.get(key).toString().trim();
		return temp.length()>0 ? Float.parseFloat(temp) : default_value;
		
	}

	
	/**
	 * Returns the hosting activity, typed as Object.
	 */
	public Object grabParent() {
		return parentActivity;
	}


    /**
     * Builds a view for each navigation-bar button and adds it to the left, centre or right
     * container by its "p". Image buttons show "i" (or "ai" when toggled) and text buttons show
     * the localized "t". Each gets one of three touch behaviours: grouped segment ("groupedType"),
     * bordered toggle ("br" "yes") or plain toggle. A music indicator may be added on the right at
     * the end.
     */
    public void addNavigationbarButtons() {
        for (int i = 0; i < navBarButtons.size(); ++i) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);
            RelativeLayout buttonLayout = null;

            if (tempButton.get("p") != null) {
                // Toolbar buttons ("t") are skipped; the toolbar builds its own items.
                if (!tempButton.get("p").toString().equals("t")) {
                    if (tempButton.get("i") != null) { //Add an image
                        buttonLayout = new RelativeLayout(parentActivity);

                        final ImageView button = new ImageView(parentActivity);
                        button.setId(android.R.id.icon);
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        button.setLayoutParams(param);
                        // Minimum size comes from the scaled "w" and "h", 0 when absent; the same
                        // values, -1 when absent, go into the image request.
                        button.setMinimumHeight(getVarValueIntegerRatio(tempButton, tempButton, "h", 0));
                        button.setMinimumWidth(getVarValueIntegerRatio(tempButton, tempButton, "w", 0));

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        // A toggled button shows its alternate image "ai".
                        imgreq.url = tempButton.get(tempButton.get("ai") != null && getVarValueString(tempButton, tempButton, "toggled", "false").equals("true") ? "ai" : "i").toString();
                        imgreq.imageView = button;
                        imgreq.screenRatio = true;
                        imgreq.width = getVarValueIntegerRatio(tempButton, tempButton, "w", -1);
                        imgreq.height = getVarValueIntegerRatio(tempButton, tempButton, "h", -1);
                        imgreq.contentMode = getVarValueString(tempButton, tempButton, "icm", "c");
                        // When the bitmap arrives, the button's container width is set to 80 % of
                        // the bar height times the image's aspect ratio, plus 10. For example, an
                        // 88 px bar and a 100 x 50 image give 70 * 100 / 50 + 10 = 150 px.
                        imgreq.imageReceivedInterface = new ImageReceivedInterface() {
                            @Override
                            public void result(final ImageManager.ImageRequest imgreq, Bitmap bitmap, Bitmap bitmap_cornered) {
                                ((RelativeLayout) imgreq.imageView.getParent()).getLayoutParams().width = ((int) (navigationBarLayout.getLayoutParams().height * 0.8)) * bitmap.getWidth() / bitmap.getHeight() + 10;
                                imgreq.imageView.setImageBitmap(bitmap);
                                ImageUtilities.setContentMode(imgreq.contentMode, imgreq.imageView, bitmap.getWidth(), bitmap.getHeight());
                            }
                        };
                        ImageManager.getInstance().getImage(imgreq);

                        buttonLayout.addView(button);

                        // Segment button. Its colours are the "tc" colour, or the bar colour
                        // "nbt", and a contrasting colour from UtilitiesClass;
                        // CompareBrightnessColor decides which one forms the top of the gradient.
                        if (tempButton.get("groupedType") != null) {
                            final String groupedType = getString(tempButton, "groupedType");

                            final String mom = (String) tempButton.get("mom");

                            final int buttonColor;
                            final int alternateButtonColor;
                            int tempButtonColor;
                            if (tempButton.get("tc") != null)
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);
                            if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            } else {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background;
                            // A selected segment ("sel" "yes") starts with the gradient reversed,
                            // the same look the button has while pressed.
                            if (getVarValueString(tempButton, tempButton, "sel", "no").equals("yes"))
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{alternateButtonColor, buttonColor});
                            else
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{buttonColor, alternateButtonColor});
                            // Corner radii are listed top-left, top-right, bottom-right,
                            // bottom-left: "single" rounds all four, "first" the left two and
                            // "last" the right two. Any other type keeps square corners.
                            if (groupedType.equals("single"))
                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                            else if (groupedType.equals("first"))
                                background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                            else if (groupedType.equals("last"))
                                background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);

                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // A button switched off by addDisable ignores touches;
                                            // "enabled" must be the String "true".
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                        new int[]{alternateButtonColor, buttonColor});
                                                if (groupedType.equals("single"))
                                                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                else if (groupedType.equals("first"))
                                                    background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                else if (groupedType.equals("last"))
                                                    background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                // With "mom" missing or "yes" the pressed look is
                                                // undone on release; any other value leaves the
                                                // segment looking pressed.
                                                if (mom == null || mom.equals("yes")) {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                            new int[]{buttonColor, alternateButtonColor});
                                                    if (groupedType.equals("single"))
                                                        background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                    else if (groupedType.equals("first"))
                                                        background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                    else if (groupedType.equals("last"))
                                                        background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }

                                                // The action runs when "mom" is missing, or when the
                                                // segment is not marked selected.
                                                if (mom == null || getVarValueString(tempButton, tempButton, "sel", "no").equals("no")) {
                                                    ActionManager newAction = new ActionManager();
                                                    // The dictionary tagged under R.id.listItem when the
                                                    // button was placed supplies the action.
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                }
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else if (getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) {
                            final int buttonColor;
                            final int alternateButtonColor;
                            int tempButtonColor;
                            if (tempButton.get("tc") != null)
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);
                            if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            } else {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }
                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{buttonColor, alternateButtonColor});
                            background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 5, 10, 5);
                            buttonLayout.setBackgroundDrawable(background);

                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor, buttonColor});
                                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                // On release an untoggled button with an "a" action
                                                // shows "ai" and "t" and becomes toggled; a toggled
                                                // one with an "aa" action goes back to "i" and "at"
                                                // and becomes untoggled. Without those actions the
                                                // state stays as it was.
                                                if (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                                                    if (tempButton.get("a") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.icon) != null) {
                                                            if (tempButton.get("ai") != null) {
                                                                ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (ImageView) butLayTemp.findViewById(android.R.id.icon), true));
                                                            }
                                                        }
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("t") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
                                                        }
                                                        tempButton.put("toggled", "true");
                                                    } else {
                                                        tempButton.put("toggled", "false");
                                                    }
                                                } else {
                                                    if (tempButton.get("aa") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.icon) != null) {
                                                            if (tempButton.get("i") != null) {
                                                                ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (ImageView) butLayTemp.findViewById(android.R.id.icon), true));
                                                            }
                                                        }
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("at") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("at").toString()));
                                                        }
                                                        tempButton.put("toggled", "false");
                                                    } else {
                                                        tempButton.put("toggled", "true");
                                                    }
                                                }

                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                        new int[]{buttonColor, alternateButtonColor}
                                                );
                                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);

                                                // Toggled runs the main action, untoggled the one
                                                // built from the "a"-prefixed keys. For example,
                                                // {a:"x", aa:"y"} runs x on the first tap and the
                                                // alternative on the second.
                                                ActionManager newAction = new ActionManager();
                                                if (getString(tempButton, "toggled").equals("true"))
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    newAction.performAction(newAction.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else {
                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                if (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                                                    if (tempButton.get("a") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.icon) != null) {
                                                            if (tempButton.get("ai") != null) {
                                                                ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (ImageView) butLayTemp.findViewById(android.R.id.icon), true));
                                                            }
                                                        }
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("t") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
                                                        }
                                                        tempButton.put("toggled", "true");
                                                    } else {
                                                        tempButton.put("toggled", "false");
                                                    }
                                                } else {
                                                    if (tempButton.get("aa") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.icon) != null) {
                                                            if (tempButton.get("i") != null) {
                                                                ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (ImageView) butLayTemp.findViewById(android.R.id.icon), true));
                                                            }
                                                        }
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("at") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("at").toString()));
                                                        }
                                                        tempButton.put("toggled", "false");
                                                    } else {
                                                        tempButton.put("toggled", "true");
                                                    }
                                                }

                                                ActionManager newAction = new ActionManager();
                                                if (getString(tempButton, "toggled").equals("true"))
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    newAction.performAction(newAction.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    } else if (tempButton.get("t") != null) { //Add a text label
                        buttonLayout = new RelativeLayout(parentActivity);

                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.CENTER_IN_PARENT);
                        buttonLayout.setLayoutParams(param);

                        TextViewCustomFont button = new TextViewCustomFont(parentActivity);
                        button.setId(android.R.id.text1);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        button.setLayoutParams(params);
                        button.setPadding(5, 5, 5, 5);
                        button.setCustomText(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        button.setTextColor(UtilitiesClass.getColorFromString("ffffff"));

                        button.setGravity(Gravity.CENTER);

                        buttonLayout.addView(button);

                        if (tempButton.get("groupedType") != null) {
                            final String groupedType = getString(tempButton, "groupedType");

                            final String mom = (String) tempButton.get("mom");

                            final int buttonColor;
                            final int alternateButtonColor;
                            int tempButtonColor;
                            if (tempButton.get("tc") != null)
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);
                            if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            } else {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background;
                            if (getVarValueString(tempButton, tempButton, "sel", "no").equals("yes"))
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{alternateButtonColor, buttonColor});
                            else
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{buttonColor, alternateButtonColor});
                            if (groupedType.equals("single"))
                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                            else if (groupedType.equals("first"))
                                background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                            else if (groupedType.equals("last"))
                                background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);

                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                        new int[]{alternateButtonColor, buttonColor});
                                                if (groupedType.equals("single"))
                                                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                else if (groupedType.equals("first"))
                                                    background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                else if (groupedType.equals("last"))
                                                    background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                if (mom == null || mom.equals("yes")) {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                            new int[]{buttonColor, alternateButtonColor});
                                                    if (groupedType.equals("single"))
                                                        background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                    else if (groupedType.equals("first"))
                                                        background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                    else if (groupedType.equals("last"))
                                                        background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                    background.setStroke(2, Color.BLACK);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }

                                                if (mom == null || getVarValueString(tempButton, tempButton, "sel", "no").equals("no")) {
                                                    ActionManager newAction = new ActionManager();
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                }
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else if (getVarValueString(tempButton, tempButton, "br", "no").equals("yes")) {
                            final int buttonColor;
                            final int alternateButtonColor;
                            int tempButtonColor;
                            if (tempButton.get("tc") != null)
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);
                            if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            } else {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }
                            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[]{buttonColor, alternateButtonColor});
                            background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                            background.setStroke(2, Color.BLACK);
                            buttonLayout.setPadding(10, 5, 10, 5);
                            buttonLayout.setBackgroundDrawable(background);

                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{alternateButtonColor, buttonColor});
                                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                if (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                                                    if (tempButton.get("a") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("t") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
                                                        }
                                                        tempButton.put("toggled", "true");
                                                    } else {
                                                        tempButton.put("toggled", "false");
                                                    }
                                                } else {
                                                    if (tempButton.get("aa") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("at") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("at").toString()));
                                                        }
                                                        tempButton.put("toggled", "false");
                                                    } else {
                                                        tempButton.put("toggled", "true");
                                                    }
                                                }

                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                        new int[]{buttonColor, alternateButtonColor}
                                                );
                                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                background.setStroke(2, Color.BLACK);
                                                butLayTemp.setBackgroundDrawable(background);

                                                ActionManager newAction = new ActionManager();
                                                if (getString(tempButton, "toggled").equals("true"))
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    newAction.performAction(newAction.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else {
                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                if (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                                                    if (tempButton.get("a") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("t") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
                                                        }
                                                        tempButton.put("toggled", "true");
                                                    } else {
                                                        tempButton.put("toggled", "false");
                                                    }
                                                } else {
                                                    if (tempButton.get("aa") != null) {
                                                        if (butLayTemp.findViewById(android.R.id.text1) != null) {
                                                            if (tempButton.get("at") != null)
                                                                ((TextViewCustomFont) butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("at").toString()));
                                                        }
                                                        tempButton.put("toggled", "false");
                                                    } else {
                                                        tempButton.put("toggled", "true");
                                                    }
                                                }

                                                ActionManager newAction = new ActionManager();
                                                if (getString(tempButton, "toggled").equals("true"))
                                                    newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                                                else
                                                    newAction.performAction(newAction.alternativeActionFromDictionaryWithPrefix((HashMap<String, Object>) v.getTag(R.id.listItem), "a"), GenericViewController.this);
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }
                    }

                    // A placed button is 80 % of the bar height tall. It stores a freshly
                    // generated resource id under "buttonID" and uses it as both view id and tag.
                    // toggleb_ looks buttons up by that id, and addDisable and the swap methods by
                    // the tag.
                    if (buttonLayout != null) {
                        if (tempButton.get("p").toString().equals("ln")) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (navigationBarLayout.getLayoutParams().height * 0.8));
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            buttonLayout.setPadding(5, 0, 5, 0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));
                            // Image buttons get the unscaled "pd" value as left and right margins.
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0), 0, getVarValueInteger(tempButton, tempButton, "pd", 0), 0);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            buttonLayout.setLayoutParams(params);
                            leftNavigation.addView(buttonLayout);
                        } else if (tempButton.get("p").toString().equals("tn")) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (navigationBarLayout.getLayoutParams().height * 0.8));
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            buttonLayout.setPadding(5, 0, 5, 0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0), 0, getVarValueInteger(tempButton, tempButton, "pd", 0), 0);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            buttonLayout.setLayoutParams(params);
                            centerInCenterNavigation.addView(buttonLayout);
                        } else if (tempButton.get("p").toString().equals("rn")) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (navigationBarLayout.getLayoutParams().height * 0.8));
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            buttonLayout.setPadding(5, 0, 5, 0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0), 0, getVarValueInteger(tempButton, tempButton, "pd", 0), 0);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            buttonLayout.setLayoutParams(params);
                            rightNavigation.addView(buttonLayout);
                        }
                    }
                }
            }
        }

        // While music is loading or playing, an animated indicator is added on the right. Its
        // dictionary runs "tmp", and it is kept out of navBarButtons, so disable and swap actions
        // never touch it.
        if (GlobalSettings.mediaController != null && (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing)) {
            if (navigationBarLayout != null) {
                HashMap<String, Object> tempButton = new HashMap<String, Object>();
                tempButton.put("a", "tmp");
                tempButton.put("p", "rn");

                RelativeLayout buttonLayout = new RelativeLayout(parentActivity);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                param2.addRule(RelativeLayout.CENTER_VERTICAL);
                param2.setMargins(10, 0, 10, 0);
                buttonLayout.setLayoutParams(param2);

                final ImageView eqw = new ImageView(parentActivity);
                eqw.setBackgroundResource(R.drawable.eqw);
                final AnimationDrawable anim = (AnimationDrawable)eqw.getBackground();
                // The frame animation is started from a posted runnable, after the view is
                // attached.
                eqw.post(new Runnable(){
                    public void run() {
                        anim.start();
                    }
                });

                eqw.setId(android.R.id.icon);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (navigationBarLayout.getLayoutParams().height * 0.6), (int) (navigationBarLayout.getLayoutParams().height * 0.6));
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                eqw.setLayoutParams(param);
                eqw.setPadding(5,5,5,5);
                buttonLayout.addView(eqw);

                buttonLayout.setTag(R.id.listItem, tempButton);
                buttonLayout.setTag(tempButton);
                buttonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionManager newAction = new ActionManager();
                        newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                    }
                });
                rightNavigation.addView(buttonLayout);
                View divider = new View(parentActivity);
                // A spacer of scaled width 5 follows the indicator.
                divider.setLayoutParams(new RelativeLayout.LayoutParams(getIntegerRatio(5), ViewGroup.LayoutParams.MATCH_PARENT));
                rightNavigation.addView(divider);
            }
        }
    }

	
	/**
	 * Sets the navigation bar height for the orientation at once: 38 dp in landscape on phones, 44
	 * dp otherwise. It then replaces the bar's background image on the UI thread. Callers rely on
	 * the height being set before this returns.
	 */
	public void viewRotated()
	{
		int barHeight;
		if (GlobalSettings.currentOrientationIsLandscape && !GlobalSettings.deviceIsTablet)
		{
			barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38.0F, parentActivity.getResources().getDisplayMetrics());
		}
		else
		{
			barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, parentActivity.getResources().getDisplayMetrics());
		}
		
		//Navigation bar size adjustment
		navigationBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight));
		
		//UI changes have to run on the main thread to be safe...
		parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Navigation bar image refresh
				String prefix, alternativePrefix;
				
				if (GlobalSettings.currentOrientationIsLandscape)
				{
					prefix = "l";
				}
				else
				{
					prefix = "";
				}
				
				if (!GlobalSettings.currentOrientationIsLandscape)
				{
					alternativePrefix = "l";
				}
				else
				{
					alternativePrefix = "";
				}
				
				// The old image's drawable callback is cleared and its bitmap dropped before a new
				// image takes its place.
				if (navigationBarImage != null) 
				{
					navigationBarLayout.removeView(navigationBarImage);
					if(navigationBarImage.getBackground() != null){
						navigationBarImage.getBackground().setCallback(null);
						navigationBarImage.setBackgroundDrawable(null);
					}
					navigationBarImage.setImageBitmap(null);
					navigationBarImage = null;
				}
				
				int targetHeight;
				
				navigationBarImage = new ImageView(parentActivity);
				RelativeLayout.LayoutParams imLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				imLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				navigationBarImage.setLayoutParams(imLayoutParam);
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				
				if (GlobalSettings.currentOrientationIsLandscape)
					targetHeight = getIntegerRatio(38);
				else 
					targetHeight = getIntegerRatio(44);
				
				imgreq.height = targetHeight;
				imgreq.width = UtilitiesClass.getWidth();
				
				// The image is "nbi" with an "l" suffix in landscape, falling back to the other
				// orientation's key. For example, in landscape with only "nbi" set, "nbil" is
				// missing, so "nbi" is used.
				imgreq.url = getVarValueString(configs, configs, "nbi"+prefix, getVarValueString(configs, configs, "nbi"+alternativePrefix, null));
				
				imgreq.activity = false;
				imgreq.fadein = false;
				imgreq.backgroundLayout = navigationBarLayout;
				imgreq.imageView = navigationBarImage;
				
				// A non-zero "nbic" or "nbilc" value makes a stretched image with that left cap;
				// otherwise the image uses content mode "stf".
				if (getVarValueInteger(configs, configs, "nbi"+prefix+"c", getVarValueInteger(configs, configs, "nbi"+alternativePrefix+"c", 0)) != 0)
				{
					imgreq.leftCap = getVarValueInteger(configs, configs, "nbi"+prefix+"c", getVarValueInteger(configs, configs, "nbi"+alternativePrefix+"c", 0));
					imgreq.topCap = 0;
				}
				else
				{
					imgreq.contentMode = "stf";
				}
				
				ImageManager.getInstance().getImage(imgreq);
				// A translucent bar also draws its image at alpha 190.
				if(getVarValueString(configs, configs, "nbtl", "no").equals("yes"))
					navigationBarImage.setAlpha(190);
				// Inserted at index 0 so the buttons and title stay on top; the whole bar is then
				// brought above the page's other children.
				navigationBarLayout.addView(navigationBarImage, 0);
				navigationBarLayout.bringToFront();
			}
		});
	}

	
	/**
	 * Turns toolBarButtons into menu items with ids from 1, so item id minus 1 is the button's
	 * index. Only called when toolBarButtons exists.
	 */
	private void loadMenuItems()
	{
		toolBarMenuItems = new ArrayList<CustomMenuItem>();
		
		for(int i = 0; i < toolBarButtons.size(); i++)
		{
			HashMap<String, Object> tempButton = toolBarButtons.get(i);
			
			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
			cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
			cmi.setBordered(getVarValueString(tempButton, tempButton, "br", "no"));
			cmi.setBackgroundColor(getVarValueString(tempButton, tempButton, "tc", getVarValueString(configs, configs, "nbt", "6e85a2")));
			cmi.setId(i+1);
			
			toolBarMenuItems.add(cmi);
		}
		
		mMenu.setMenuItems(toolBarMenuItems);
	}

	
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection)
	{
		ActionManager newAction = new ActionManager();
		// For example, the third toolbar item has id 3 and runs toolBarButtons.get(2).
		newAction.performAction(newAction.actionFromDictionary(toolBarButtons.get(selection.getId()-1)), this);
	}

	
	//Buttons functionality
	/**
	 * Description - 	Toggles the selected button's state between two, also changing its appearance and methods.
	 * Group Parameters(any place) - String - 0 , index of the button
	 * */
	public void toggleb_(ArrayList<String> args)
	{
		// The argument is an index into buttons, not navBarButtons. Only buttons without
		// "groupedType" that have an "ai" image are switched; others are ignored.
		if(Integer.parseInt(args.get(0)) > buttons.size()-1) DebugClass.Log("Invalid button index!");
		else
		{
			HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
			
			if(tempButton.get("groupedType")==null && tempButton.get("ai")!=null )
			{
				// A button that is not on the bar yet (its page is still being set up) only takes
				// the new state, which the bar shows when it adds the button.
				if(tempButton.get("buttonID")==null)
				{
					tempButton.put("toggled", getVarValueString(tempButton, tempButton, "toggled", "false").equals("false") ? "true" : "false");
					return;
				}
				// The button is found by the id stored under "buttonID" when it was placed on the
				// bar.
				RelativeLayout butLayTemp = (RelativeLayout)navigationBarLayout.findViewById(getInteger(tempButton, "buttonID"));
				
				int tempButtonColor;
				int tempAlternateButtonColor;
				int buttonColor;
				int alternateButtonColor;
			
				// Switching on shows "ai" and the localized "at"; switching off shows "i" and "t"
				// again.
				if(getVarValueString(tempButton, tempButton, "toggled", "false").equals("false"))
				{
					if(butLayTemp.findViewById(android.R.id.icon) != null && tempButton.get("ai") != null)
						ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("ai").toString(), (ImageView)butLayTemp.findViewById(android.R.id.icon), true));
					
					if(butLayTemp.findViewById(android.R.id.text1) != null && tempButton.get("at")!=null)
						((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("at").toString()));
					
					tempButton.put("toggled", "true");
				}
				else
				{
					if(butLayTemp.findViewById(android.R.id.icon) != null && tempButton.get("i") != null)
						ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (ImageView)butLayTemp.findViewById(android.R.id.icon), true));
					
					if(butLayTemp.findViewById(android.R.id.text1) != null && tempButton.get("t") != null)
						((TextViewCustomFont)butLayTemp.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
					
					tempButton.put("toggled", "false");
				}
				
				// Bordered buttons get their unpressed gradient back, built from the same colours
				// as at creation.
				if(getVarValueString(tempButton, tempButton, "br", "no").equals("yes"))
				{
					if(tempButton.get("tc")!=null)
					{
						tempButtonColor=(UtilitiesClass.getColorFromString(tempButton.get("tc").toString()));
					}
					else
					{
						tempButtonColor=(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));
					}
					
					tempAlternateButtonColor=(UtilitiesClass.ContrastBrightnessColor(tempButtonColor));
					
					if(UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor))
					{
						buttonColor = tempButtonColor;
						alternateButtonColor = tempAlternateButtonColor;
					}
					else
					{
						buttonColor = tempAlternateButtonColor;
						alternateButtonColor = tempButtonColor;
					}
					
					final GradientDrawable background = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int []{buttonColor,alternateButtonColor});
					background.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
					background.setStroke(2, Color.BLACK);
					butLayTemp.setBackgroundDrawable(background);
				}
				
				// Runs the action for the new state, as a tap would: the main action when toggled,
				// the "a"-prefixed alternative otherwise.
				ActionManager newAction = new ActionManager();
				if(getString(tempButton, "toggled").equals("true")) newAction.performAction(newAction.actionFromDictionary(tempButton), this);
				else newAction.performAction(newAction.alternativeActionFromDictionaryWithPrefix(tempButton, "a"), this);
			}
		}
	}

	
	/**
	 * Description - 	Sets the selected button's to a specific state.
	 * Group Parameters(any place) - String - 0 , index of the button
	 * 								 String - 1, setting (1 for toggled, 0 for untoggled)
	 * */
	public void setb_ts_(ArrayList<String> args)
	{
		// Switches the button only when its state differs from the one asked for. For example, a
		// toggled button and "0" calls toggleb_; a toggled button and "1" does nothing.
		if(Integer.parseInt(args.get(0)) > buttons.size()-1) DebugClass.Log("Invalid button index!");
		else
		{
			HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
			
			if((getVarValueString(tempButton, tempButton, "toggled", "false").equals("true") && args.get(1).equals("0")) || (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false") && args.get(1).equals("1"))) toggleb_(args);
		}
	}

	
	/*
	 * Disables a button
	 */
	public void addDisable(String buttonName)
	{
		// Disables every button whose "a" equals the name. Toolbar items are greyed through their
		// menu items; navigation buttons are greyed and get "enabled" set to "false", which their
		// touch handlers check.
		if(toolBarButtons!=null && toolBarMenuItems!=null)
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					toolBarMenuItems.get(i).addDisable();
					mMenu.refreshToolbarButton(i);
				}
			}
		}
		
		if(navBarButtons!=null)
		{
			for(int i = 0; i < navBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = navBarButtons.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					RelativeLayout button;
					
					// Needs the "buttonID" stored when the button was placed. The button is looked
					// up by tag in the left, centre and right containers in turn.
					int buttonID = getInteger(tempButton, "buttonID");
					if(leftNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
					else if(centerInCenterNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
					else button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
					
					// A LightingColorFilter with a multiplier of 0 replaces each pixel's colour
					// with the added constant, so the icon turns one flat colour.
					if(button.findViewById(android.R.id.icon) != null)
					{
						((ImageView)button.findViewById(android.R.id.icon)).setColorFilter(null);
			    		((ImageView)button.findViewById(android.R.id.icon)).setColorFilter(new LightingColorFilter(0, 0x999999));
					}
					if(button.findViewById(android.R.id.text1) != null)
					{
						((TextViewCustomFont)button.findViewById(android.R.id.text1)).setTextColor(Color.GRAY);
					}
					
					tempButton.put("enabled", "false");
				}
			}
		}
	}

	
	/*
	 * Re-enables a button
	 */
	public void removeDisable(String buttonName)
	{
		// Undoes addDisable for every button whose "a" equals the name. Navigation text takes the
		// "nbc" colour, white by default.
		if(toolBarButtons!=null && toolBarMenuItems!=null)
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					toolBarMenuItems.get(i).removeDisable();
					mMenu.refreshToolbarButton(i);
				}
			}
		}
		
		if(navBarButtons!=null)
		{
			for(int i = 0; i < navBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = navBarButtons.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					RelativeLayout button;
					
					int buttonID = getInteger(tempButton, "buttonID");
					if(leftNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
					else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
					else button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
					
					// The tint is cleared, then a transparent SRC_ATOP filter is set, which leaves
					// the icon looking unfiltered.
					if(button.findViewById(android.R.id.icon) != null)
					{
						((ImageView)button.findViewById(android.R.id.icon)).setColorFilter(null);
			    		((ImageView)button.findViewById(android.R.id.icon)).setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
					}
					if(button.findViewById(android.R.id.text1) != null)
					{
						((TextViewCustomFont)button.findViewById(android.R.id.text1)).setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbc", "ffffff")));
					}
					
					tempButton.put("enabled", "true");
				}
			}
		}
	}

	
	/**
	 * Shows the second caption and image ("t2" and "i2") for buttons whose "a" equals the name,
	 * and marks navigation buttons "swapped".
	 */
	public void addSwap(String buttonName)
	{
		if(toolBarButtons!=null && toolBarMenuItems!=null)
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				CustomMenuItem cmi = toolBarMenuItems.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					cmi.setCaption(getVarValueString(tempButton, tempButton, "t2", ""));
					cmi.setImageLink(getVarValueString(tempButton, tempButton, "i2", null));
				}
				
				cmi.addSwap();
			}
		}
		
		for(int i = 0; navBarButtons != null && i < navBarButtons.size(); i++)
		{
			HashMap<String, Object> tempButton = navBarButtons.get(i);
			
			if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
			{
				RelativeLayout button;
				
				int buttonID = getInteger(tempButton, "buttonID");
				if(leftNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
				else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
				else button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
				
				// Icon and text change only when the button has that part and a second value for
				// it.
				if(button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null)
					ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i2").toString(), (ImageView)button.findViewById(android.R.id.icon), true));
				
				if(button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null)
					((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));
				
				tempButton.put("swapped", "true");
			}
		}
	}

	
	/**
	 * Restores the first caption and image ("t" and "i") and clears "swapped".
	 */
	public void removeSwap(String buttonName)
	{
		if(toolBarButtons!=null && toolBarMenuItems!=null)
		{
			for(int i = 0; i < toolBarButtons.size(); i++)
			{
				HashMap<String, Object> tempButton = toolBarButtons.get(i);
				CustomMenuItem cmi = toolBarMenuItems.get(i);
				
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
					cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));
				}
				
				cmi.removeSwap();
			}
		}
		
		for(int i = 0; navBarButtons != null && i < navBarButtons.size(); i++)
		{
			HashMap<String, Object> tempButton = navBarButtons.get(i);
			
			if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
			{
				RelativeLayout button;
				
				int buttonID = getInteger(tempButton, "buttonID");
				if(leftNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
				else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
				else button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
				
				if(button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null)
					ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (ImageView)button.findViewById(android.R.id.icon), true));
				
				if(button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null)
					((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
				
				tempButton.put("swapped", "false");
			}
		}
	}

	
	/**
	 * Final teardown: pause, drop the child and background bitmaps, cut links to parents, remove
	 * all children, unregister the favorites receiver and forget tracked images. After this the
	 * view cannot be configured again.
	 */
	public void onStop()
	{
	    onPause(false);
		childView = null;
		
		//Clearing the background image
		if(this.findViewById(R.id.backgroundImage) != null)
		{
			ImageView backgroundImageView = (ImageView) this.findViewById(R.id.backgroundImage);
			
			if (backgroundImageView.getBackground() != null) {
			    backgroundImageView.getBackground().setCallback(null);
			    backgroundImageView.setBackgroundDrawable(null);
			}
			
			backgroundImageView.setImageBitmap(null);
		}
		
		vv = null;
		parent = null;
		widgetParent = null;
		genericAction = null;
		
		this.removeAllViews();
		LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
		// With the receiver null, registerForFavoritesChangedNotifications() no longer registers
		// anything.
		favoritesChangedNotifications = null;
		
		if (imgsToLoad != null)
			imgsToLoad.clear();
		imgsToLoad = null;
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Works out the orientation from the new screen size, then refreshes everything that
		// depends on it.
		super.onConfigurationChanged(newConfig);
		// Will update layouts because the view's layout probably changed
		if(UtilitiesClass.getHeight() < UtilitiesClass.getWidth())
		{
			GlobalSettings.currentOrientationIsLandscape = true;
		} 
		else 
		{
			GlobalSettings.currentOrientationIsLandscape = false;
		}
				
		if(navigationBarLayout != null) 
		{
			viewRotated();
		}
		
		String backgroundImage = backgroundImage();
		
		// When the orientation chooses a different background image, a new image view replaces the
		// old one at index 0, behind the other children.
		if(backgroundImage != null && backgroundImage != currentbi)
		{
			currentbi = backgroundImage;
			
			if(this.findViewById(R.id.backgroundImage) != null) this.removeView(this.findViewById(R.id.backgroundImage));
			
			ImageView backgroundImageView = new ImageView(parentActivity);
			backgroundImageView.setId(R.id.backgroundImage);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
			backgroundImageView.setLayoutParams(params);
			
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			
			imgreq.width = UtilitiesClass.getWidth();
			imgreq.height = UtilitiesClass.getHeight();
				
			
			imgreq.activity = false;
			imgreq.url = currentbi;
			imgreq.backgroundLayout = this;
			imgreq.imageView = backgroundImageView;
			
			imgreq.contentMode = getVarValueString(configs, configs, "bim", "afl");
			ImageManager.getInstance().getImage(imgreq);
			
			addView(backgroundImageView, 0);
		}
		
		//rotate audioManager
		if(GlobalSettings.audioManager!=null && GlobalSettings.audioManager.isShowing())
		{
			GlobalSettings.audioManager.resizeFit();
		}
		
		// Alternate Actions (for orientation)
        if(!GlobalSettings.currentOrientationIsLandscape)
        {
            ActionManager newAction = new ActionManager();
            Action portraitAction = newAction.alternativeActionFromDictionaryWithPrefix(this.configs, "port");
            if(portraitAction != null) newAction.performAction(portraitAction, this);
        }
        else
        {
            ActionManager newAction = new ActionManager();
            Action landscapeAction = newAction.alternativeActionFromDictionaryWithPrefix(this.configs, "land");
            if(landscapeAction != null) newAction.performAction(landscapeAction, this);
        }
        
		if(GlobalSettings.tabBarView!=null)
		{
			GlobalSettings.tabBarView.fitTabs();
		}
		
		if(mMenu!=null)
		{
			mMenu.fitItems(widgetParent!=null?UtilitiesClass.iPhoneXToAndroid(width):UtilitiesClass.getWidth());
		}
	}

	
	/**
	 * Flips between the first and second caption and image for buttons whose "a" equals the name.
	 * Toolbar items keep their own swap state; navigation buttons use the "swapped" entry.
	 */
	public void toggleSwap(String buttonName){
		
			if (toolBarButtons != null && toolBarMenuItems != null) {
				for (int i = 0; i < toolBarButtons.size(); i++) {

					HashMap<String, Object> tempButton = toolBarButtons.get(i);
					CustomMenuItem cmi = toolBarMenuItems.get(i);

					if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
						
						if (cmi.getSwapState()) {

							cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t", ""));

							cmi.setImageLink(getVarValueString(tempButton, tempButton, "i", null));

							cmi.removeSwap();

						} else {

							cmi.setCaption(getVarValueLocalizedString(tempButton, tempButton, "t2", ""));

							cmi.setImageLink(getVarValueString(tempButton, tempButton, "i2", null));

							cmi.addSwap();

						}
						
					}
				}
			}
			
			//other buttons types here (right/left/center)
			for (int i = 0; navBarButtons != null && i < navBarButtons.size(); i++) {		
					
					HashMap<String, Object> tempButton = navBarButtons.get(i);
					
					if (getVarValueString(tempButton, tempButton, "a", "").equals(buttonName)) {
					
					int buttonID = getInteger(tempButton, "buttonID");
					
					RelativeLayout button;
					
					if (leftNavigation.findViewWithTag(buttonID) != null) {
						button = (RelativeLayout) leftNavigation.findViewWithTag(buttonID);
					} else if (centerInCenterNavigation.findViewWithTag(buttonID) != null) {
						button = (RelativeLayout) centerInCenterNavigation.findViewWithTag(buttonID);
					} else {
						button = (RelativeLayout) rightNavigation.findViewWithTag(buttonID);
					}

					if (getVarValueString(tempButton, tempButton, "swapped", "false").equals("false")) {			
						
						if (button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null) {
							ImageManager.getInstance().getImage(
									new ImageManager.ImageRequest(
											tempButton.get("i2").toString(), 
											 (ImageView) button.findViewById(android.R.id.icon), true));
						}

						if (button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null) {
							((TextViewCustomFont) button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));
						}
						
						tempButton.put("swapped", "true");
						
					} else {

						if (button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null) {
							ImageManager.getInstance().getImage(
									new ImageManager.ImageRequest(
											tempButton.get("i").toString(), 
											(ImageView) button.findViewById(android.R.id.icon), true));
						}

						if (button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null) {
							((TextViewCustomFont) button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
						}
						
						tempButton.put("swapped", "false");
					
					}
				}
			}
		
	}

	
	/**
	 * Returns the element at index, or null for an index outside the list. elements must not be
	 * null.
	 */
	public HashMap<String, Object> getElement(int index){
		
		HashMap<String, Object> selectedRow = null;
		
		if (index >= 0 && index <= elements.size()-1){
			selectedRow = elements.get(index);
		}
		return selectedRow;
	}

	
	//subclasses may override this to veto navigation
	public boolean shouldStartNavigation(){
		return true;
	}

	
	/**
	 * Base views pass no data; subclasses may return a map.
	 */
	public HashMap<String, Object> passData(){
		return null;
	}

	
	/**
	 * Does nothing when the bar shows a logo or centre buttons instead of a title.
	 */
	public void setNavigationBarTitle (String navigationBarTitle)
	{
		
		if (this.navigationBarTitle!=null)
			this.navigationBarTitle.setCustomText(navigationBarTitle);
	}

	
	/**
	 * Opens a page from action arguments: [0] page name, [1] string sent as "data", [2] form id,
	 * [3] animation, [4] location accuracy (default "1"), [6] HUD text when exactly seven are
	 * given. navigationType 1 pushes, 2 shows a modal, 3 replaces and 4 replaces all; any other
	 * value does nothing.
	 */
	public void navigateWithArguments (ArrayList<String> parameters, boolean location, boolean sendSecureKeys, int navigationType)
	{
		//views that require validation may veto the navigation
		if (getVarValueString(configs, configs, "validate", "no").equals("yes")){
			
			if (shouldStartNavigation() == false){return;};
		}
		
		if(parameters.size() == 0)
        {
            DebugClass.Log("No navigation URL given!");
            return;
        }
        else {
            String paramsXml = parameters.get(0);
            
            HashMap<String, Object> data = new HashMap<String, Object>();
            
            if (parameters.size() > 1 && parameters.get(1) != null){
            	data.put("data", parameters.get(1));
            }
            
            // Form values come from the form named in argument [2], else from the page's "gid"
            // config.
            if (parameters.size() > 2 && parameters.get(2) != null) {
            	data.putAll(UtilitiesClass.dataForForm(parameters.get(2)));
            } else {
                if (configs.get("gid") != null) {
                	data.putAll(UtilitiesClass.dataForForm(getString(configs, "gid")));
                }
            }
            
            //for IML
            if (GlobalSettings.isIML) {
            	data.put("view-width", width);
            	data.put("view-height", height);
            	if (avi != null) {
            		data.put("referrer", avi);
            	}
            }
            
            // Key-sending variants add every value stored in the secured "datastore" bundle.
            if (sendSecureKeys){
            	HashMap<String, Object> secureStorage = SecuredStorage.getSecuredBundle("datastore");
				if  (secureStorage != null) {
					data.putAll(secureStorage);
				}    	
            }
            
            // An empty map is sent as no data at all.
            if (data.size() == 0){
            	data = null;
            }
            
            final NavigatorController nav = new NavigatorController(parentActivity);

			DataSource.DataRequest request = new DataSource.DataRequest();
			request.resource = paramsXml;
			request.data = data;
			request.sendLocation = location;
			request.accuracy = UtilitiesClass.getAccuracy(parameters.size() > 4 && parameters.get(4) != null ? parameters.get(4) : "1");
			request.hudText = parameters.size() == 7 ? parameters.get(6) : "Loading";
			
			nav.animation  = parameters.size() > 3 ? parameters.get(3) : null;
			
            nav.request = request;
            nav.delegate = this;
            
            //without a navigation name of our own, delegate to the nearest ancestor that has one
            if (this.navz.equals(""))
            {
            	// The walk follows the parent links up from this view; the first non-empty navz
            	// found becomes the delegate.
            	GenericViewController navzParent = nav.delegate.parent;
	            while (navzParent!=null) {
	            	if (!navzParent.navz.equals("")){
	            		nav.delegate = navzParent;
	            		break;
	            	} else {
	            		navzParent = navzParent.parent;
	            	}
	            }
            }
            
            // The navigator inherits modal state, so pages opened from a modal stay in the modal.
            nav.isModal = isModal;
            
            switch (navigationType) {
				case 1:
					nav.navigate();
					break;
				case 2:
					nav.modal();
					break;
				case 3:
					nav.replace();
					break;
				case 4:
					nav.replaceAll();
					break;
			}

        }
		
	}

	
	/**
	 * Arguments are ignored; the activity closes its current modal.
	 */
	public void closeModal(final ArrayList<String> args){ 
		parentActivity.closeModal();
	}

	
	/**
	 * Shows a localized message with an Ok button that does nothing but dismiss. It runs on the UI
	 * thread, so background code such as loadLocalImageForAviary can call it. The fonts are
	 * applied after show(), because the dialog's views exist only then.
	 */
	public void alert_(final ArrayList<String> args){
		
		GenericViewController.this.parentActivity.runOnUiThread(new Runnable() { 
            
            public void run() {            	

        		AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GenericViewController.this.parentActivity);
        		
        		alertDialog.setMessage(localizedString(args.get(0)));
        		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Ok"),
        			new DialogInterface.OnClickListener() {
        				
        				public void onClick(DialogInterface dialog, int which) {
        					
        				}
        			});

        		alertDialog.show();
        		
        		((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
        		
        		((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
            }
            
		});
	}

	
	/**
	 * Same as alert_.
	 */
	public void alertdebug_(final ArrayList<String> args){
		alert_(args);
	}

	
	/**
	 * Short toast on the UI thread with the first argument as it is, not localized.
	 */
	public void note_(final ArrayList<String> args){
		 GenericViewController.this.parentActivity.runOnUiThread(new Runnable() { 
	            
			 	public void run() {            	
		 		 Toast.makeText(GenericViewController.this.parentActivity, args.get(0), Toast.LENGTH_SHORT).show();
			 	}
		 });
	}

	
	/**
	 * Pushes the page in args only while a row is selected.
	 */
	public void s_d_(final ArrayList<String> args) {
		if (selectedItem >= 0) {
			p_(args);
		}
	}

	
	public void s_(final ArrayList<String> args) {
		s_d_(args);
	}


	// navigation: push (xml url, animation)
	public void p_(ArrayList<String> args)
	{
		// Push; pl_ also sends the location, and pk_ also sends the datastore values.
		navigateWithArguments(args, false, false, 1);
	}

	public void pl_(ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 1);
	}

	public void pk_ (ArrayList<String> args)
	{
		navigateWithArguments(args, false, true, 1);
	}

	/**
	 * Only the page name is used: both extra entries are null, so no data is sent, the form comes
	 * from the page's "gid", and with a second argument a null animation is added.
	 */
	public void p_a_(ArrayList<String> args)
	{
		ArrayList<String> params = new ArrayList<String>();
		params.add(args.get(0));
		params.add(null);
		params.add(null); 
		if (args.size() > 1)
			params.add(null); 
		navigateWithArguments(params, false, false, 1);
	}

	
	
	public void r_ (final ArrayList<String> args)
	{
		// Replace the current page; rl_ sends the location, rk_ the datastore values.
		navigateWithArguments(args, false, false, 3);
	}

	public void rl_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 3);
	}

	public void rk_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, false, true, 3);
	}

	
	public void ra_ (final ArrayList<String> args)
	{
		// Replace the whole stack; ral_ also sends the location.
		navigateWithArguments(args, false, false, 4);
	}

	
	public void ral_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 4);
	}

	
	public void m_ (final ArrayList<String> args)
	{
		// Open as a modal; ml_ also sends the location.
		navigateWithArguments(args, false, false, 2);
	}

	public void ml_ (final ArrayList<String> args)
	{
		navigateWithArguments(args, true, false, 2);
	}

	
	/**
	 * Kills the app process and stops the music service first, unless music is loading or playing
	 * outside test mode. In that case only the music notification is refreshed, so playback goes
	 * on.
	 */
	public void crash (final ArrayList<String> args)
	{		
		
		if (GlobalSettings.mediaController == null || 
			(GlobalSettings.mediaController.mState != MusicService.State.Loading && 
			GlobalSettings.mediaController.mState != MusicService.State.Playing)) {

			if (GlobalSettings.musicServiceIntent != null) {
				parentActivity.stopService(GlobalSettings.musicServiceIntent);
			}
			android.os.Process.killProcess(android.os.Process.myPid());

		} else if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing) {
			
			if (GlobalSettings.testMode){
				
				if (GlobalSettings.musicServiceIntent != null) {
					parentActivity.stopService(GlobalSettings.musicServiceIntent);
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				
			} else {
				GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song,  
						GlobalSettings.mediaController.mState.name());
			}
		}
		
	}

			
	/**
	 * Requests this page again, skipping any cache, with the given HUD. The request data is built
	 * as in initialize(); dataLoaded() then reconfigures the view with firstRun already false.
	 */
	public void refreshWithHud(DataSource.APSHudType hud){
		
		DataSource.DataRequest dataRequest = new DataSource.DataRequest();
		dataRequest.hud = hud;
		dataRequest.resource = paramXml;
		dataRequest.forceRefresh = true;
		
		if (attachedRequestData != null) {
			dataRequest.data = attachedRequestData;
		} else if (GlobalSettings.isIML) {
			dataRequest.data = new HashMap<String, Object>();
			dataRequest.data.put("view-width", width);
			dataRequest.data.put("view-height", height);
			
			if (parent != null) {
				dataRequest.data.put("referrer", parent.avi);
			}
		}  
		
		dataRequest.sendLocation = locationRequestData;
		dataRequest.accuracy = locationRequestAccuracy;
		dataRequest.delegate = this;
		DataSource.getInstance().GetData(dataRequest);
	}

	
	public void refresh (final ArrayList<String> args){
		// Refresh with the regular HUD; qrefresh below shows none.
		refreshWithHud(DataSource.APSHudType.kAPSHudTypeRegular);
	}

	
	public void qrefresh (final ArrayList<String> args){
		refreshWithHud(DataSource.APSHudType.kAPSHudTypeNone);
	}

	
	public void pidsaved (final ArrayList<String> args){
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
	}

	
	/**
	 * Stores the flag that stops initialize() from posting "installdone" again.
	 */
	public void installsaved (final ArrayList<String> args){
		ACoreServices.addToSharedPreferences("installsaved", "true");
	}

	
	/**
	 * Opens the first argument in whatever app handles it.
	 */
	public void url_(final ArrayList<String> args){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		parentActivity.startActivity(browserIntent);
		
	}

	
	/**
	 * Opens the URL in a new web view page with Back, Forward and Reload toolbar buttons. The
	 * current page's configs are copied over the defaults, so its title replaces "Profile", and
	 * "tlv" is then forced to "yes" so the toolbar shows.
	 */
	public void surl_(final ArrayList<String> args){
		HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
		viewConfigs.put("title","Profile");
		viewConfigs.put("rtitle","yes");
		viewConfigs.put("show","url");
		viewConfigs.putAll(configs);
		viewConfigs.put("tlv","yes");
		
		ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> temp = new HashMap<String, Object>();
		temp.put("url",args.get(0));
		viewElements.add(temp);
		
		ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> btn = new HashMap<String, Object>();
		btn.put("a","b");
		btn.put("p","t");
		btn.put("t", localizedString("Back"));
		btn.put("br","yes");
		viewButtons.add(btn);
		

		HashMap<String, Object> btn1 = new HashMap<String, Object>();
		btn1.put("a","f");
		btn1.put("p","t");
		btn1.put("t",localizedString("Forward"));
		btn1.put("br","yes");
		viewButtons.add(btn1);
		

		HashMap<String, Object> btn2 = new HashMap<String, Object>();
		btn2.put("a","r");
		btn2.put("p","t");
		btn2.put("t",localizedString("Reload"));
		btn2.put("br","yes");
		viewButtons.add(btn2);
		
		WebViewController profileView = new WebViewController(parentActivity);
		profileView.configs = viewConfigs;
		profileView.elements = viewElements;
		profileView.buttons = viewButtons;

		// Inside a widget the page is pushed in the widget; otherwise the activity pushes it with
		// animation "0".
		if (widgetParent != null) {
			widgetParent.push(profileView, avi, this);
		} else {
			profileView.lastAnimation = "0";
			parentActivity.push(profileView);
		}
		
	}

	
	 /**
	  * Arguments are number and body; both must be present in the list, though either may be null.
	  * The body is only attached when non-empty.
	  */
	 public void sms_b_ (final ArrayList<String> args)
	 {
		    //number|body
		    String body = args.get(1);
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", args.get(0) != null ? args.get(0) : "", null));
		    if (body != null && body.length() > 0)
		        intent.putExtra("sms_body", body);
		    intent.putExtra("compose_mode", true);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
		    parentActivity.startActivity(intent);
	 }

	
	    /**
	     * SMS composer for the number in the first argument, with no body.
	     */
	    public void sms_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", args.get(0) != null ? args.get(0) : "", null));
	        intent.putExtra("compose_mode", true);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        parentActivity.startActivity(intent);
	        
	    }

	   
	    /**
	     * Email with recipient, optional subject, optional HTML body and optional form id. Form
	     * values equal to "&A-IMG&" are attached as key plus ".jpg", served by
	     * InternalFileProvider from that form's folder.
	     */
	    public void e_t_b_gid_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        intent.setType("text/html");
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        
	        if (args.size() > 1 && args.get(1) != null)
	            intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        if (args.size() > 2 && args.get(2) != null)
	        	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
	        
	        if (args.size() > 3 && args.get(3) != null)
	        {
	        	//attach the form's images (values marked &A-IMG&)
	        	InternalFileProvider.imgsLocation = GlobalSettings.intFilesDir+"form-"+args.get(3)+"/";
	        	
        		HashMap<String, Object> imgs = UtilitiesClass.dataForFormOriginal(args.get(3));
        		
        		ArrayList<Uri> uris = new ArrayList<Uri>();
        		
        		Iterator<Map.Entry<String, Object>> it = imgs.entrySet().iterator();
        	     while (it.hasNext()) {
        	            Map.Entry<String, Object> pairs = it.next();
        	            
        	            String key = pairs.getKey();
        	            String value = (String)pairs.getValue();
        	            
        	            if (value.equals("&A-IMG&"))
        	            {
        	            	Uri currentUri = Uri.withAppendedPath(Uri.parse("content://"+ InternalFileProvider.AUTHORITY), key+".jpg");
        	                uris.add(currentUri);
        	            }
        	            
        	     }
        	      
        	     intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	        }
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }

	    }

	    
	    /**
	     * Single-recipient email with optional subject and HTML body; without an email app a toast
	     * is shown.
	     */
	    public void e_t_b_ (final ArrayList<String> args)
	    {
	    	
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/html");
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});

	        if (args.size() > 1 && args.get(1) != null)
	            intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        if (args.size() > 2 && args.get(2) != null)
	        	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(args.get(2)));
	        
	        try {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
	        } catch(android.content.ActivityNotFoundException ex) {
	            Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }

	    }

	    
	    /**
	     * Email with recipient and subject; both arguments are needed.
	     */
	    public void e_t_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        intent.putExtra(Intent.EXTRA_SUBJECT, args.get(1));
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	        	   Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }
	        
	    }


	    /**
	     * Email to one recipient, no subject or body.
	     */
	    public void e_ (final ArrayList<String> args)
	    {
	        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{args.get(0)});
	        
	        try
	        {
	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(Intent.createChooser(intent,"Send mail..."));
	        }
	        catch(android.content.ActivityNotFoundException ex)
	        {
	        	   Toast.makeText(parentActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }
	        
	    }

	    
	    /**
	     * Places a call at once, with spaces removed from the number; any exception, such as a
	     * missing call permission, is ignored.
	     */
	    public void call_ (final ArrayList<String> args)
	    {
	        try
	        {	 
	            Intent callIntent = new Intent(Intent.ACTION_CALL);
	            callIntent.setData(Uri.parse("tel:"+ args.get(0).replace(" ","") ));
	            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            parentActivity.startActivity(callIntent);
	        }
	        catch (Exception e) {
	            //do nothing
	        }
	   }

	   
	    
	   /**
	    * Inside a widget the widget pops this view; otherwise the activity goes back, if its stack
	    * is not empty.
	    */
	   public void pop(final ArrayList<String> args){
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.pop(this);
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			 	   parentActivity.onBackPressed();
		   }
	   }

	   
	   /**
	    * Passes poptr to the widget with this avi, or to the activity.
	    */
	   public void poptr(final ArrayList<String> args) {
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.poptr(avi);
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			    	parentActivity.poptr();
		   }
	   }

	   
	   /**
	    * Passes popt_ and its first argument to the widget, with this avi, or to the activity.
	    */
	   public void popt_(final ArrayList<String> args) {
		   if (widgetParent != null && !ignoreNavigationConfigs) {
			   widgetParent.popt_(avi, args.get(0));
		   } else {
			    if (parentActivity.viewStack != null && parentActivity.viewStack.size() > 0)
			    	parentActivity.popt_(args.get(0));
		   }
	   }

	   
	   /**
	    * Rebuilds all navigation buttons, so the music indicator appears or goes with the player
	    * state. Each rebuild gives the buttons new ids.
	    */
	   public void toggleEQWButton()
	   {
		   if (navigationBarLayout!=null)
		   {
			   if (leftNavigation!=null) leftNavigation.removeAllViews(); 
			   if (centerInCenterNavigation!=null) centerInCenterNavigation.removeAllViews();
			   if (rightNavigation!=null) rightNavigation.removeAllViews(); 

			   addNavigationbarButtons();
	           navigationBarLayout.postInvalidate();
		   }
		   
	   }

	  
	   // Media 
	   	public void mpaaq(final ArrayList<String> args) 
	  	{
		   		// Queues every element as a song; mpraq passes true as the second argument
		   		// instead.
		   		GlobalSettings.mediaController.addSongs(elements, false);
		}

	   	
	   	public void mpraq(final ArrayList<String> args) 
	   	{
	   		GlobalSettings.mediaController.addSongs(elements, true);
	   	}

	   	
	  	/**
	  	 * Queues all elements and shows the audio player; mpra does the same through mpraq.
	  	 */
	  	public void mpaa(final ArrayList<String> args) 
	  	{
	  		mpaaq(args);
	  		tmp(null);
	  	}

	  	
	  	public void mpra(final ArrayList<String> args) 
	   	{
	   		mpraq(args);
	   		tmp(null);
	   	}

	  	
	  	/**
	  	 * After queueing all elements, plays the queue entry at the selected row's index, if a row
	  	 * is selected.
	  	 */
	  	public void mprpq(final ArrayList<String> args) 
	   	{
	  		mpraq(args);
	   		if (selectedItem >= 0) GlobalSettings.mediaController.playSong(selectedItem);
	   	}

	  	
	  	public void mprp(final ArrayList<String> args) 
	   	{
	  		mpra(args);
	   		if (selectedItem >= 0) GlobalSettings.mediaController.playSong(selectedItem);
	   	}

	  	
	  	/**
	  	 * Queues the selected element only; with no selection nothing happens.
	  	 */
	  	public void apq(final ArrayList<String> args) 
	  	{
	  		if (selectedItem >= 0) GlobalSettings.mediaController.addSong(elements.get(selectedItem));
	  	}

	  	
	  	public void ap(final ArrayList<String> args) 
	  	{
	  		apq(args);
	  		tmp(null);
	  	}

	  	
	  	public void anp(final ArrayList<String> args) 
	  	{
	  		ap(args);
	  		// Queues the selected row, then plays the last queue entry, which is the song just
	  		// added; with no row selected nothing is added or played.
	  		if (selectedItem >= 0) GlobalSettings.mediaController.playLast();
	  	}

	  	
	  	public void anpq(final ArrayList<String> args) 
	  	{
	  		apq(args);
	  		if (selectedItem >= 0) GlobalSettings.mediaController.playLast();
	  	}

	  	
	  	/**
	  	 * Queues the element at the given index; an index past the end is ignored.
	  	 */
	  	public void apq_(final ArrayList<String> args) 
	  	{
	  		int index = Integer.parseInt(args.get(0));
	  		
	  		if (elements.size() > index) GlobalSettings.mediaController.addSong(elements.get(index));
	  	}

	  	
	  	public void ap_(final ArrayList<String> args) 
	  	{
	  		apq_(args);
	  		tmp(null);
	  	}

	  	
	  	public void anp_(final ArrayList<String> args) 
	  	{
	  		// playLast runs even when the index was past the end and nothing was queued.
	  		ap_(args);
	  		GlobalSettings.mediaController.playLast();
	  	}

	  	
	  	public void anpq_(final ArrayList<String> args) 
	  	{
	  		apq_(args);
	  		GlobalSettings.mediaController.playLast();
	  	}
//handler for the navigation bar layout (sometimes it needs to be moved with bring to front)

  //music playing
  public void amq_d_m_i_l_(ArrayList<String> args){
    // Builds a song from five arguments stored under "n", "d", "m", "i" and "itms"; a null fifth
    // argument becomes "".
    HashMap<String, Object> song = new HashMap<String, Object>();
    song.put("n",args.get(0));
    song.put("d",args.get(1));
    song.put("m",args.get(2));
    song.put("i",args.get(3));
    song.put("itms",(args.get(4) != null ? args.get(4) : ""));
    GlobalSettings.mediaController.addSong(song);
  }

  public void am_d_m_i_l_(ArrayList<String> args){
    amq_d_m_i_l_(args);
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

  /**
   * Dismisses any open audio player and shows a new one, so only one exists at a time.
   */
  public void tmp(ArrayList<String> args){
    if (GlobalSettings.audioManager != null){
      GlobalSettings.audioManager.dismiss();
      GlobalSettings.audioManager = null;
    }
    GlobalSettings.audioManager = new AudioManager(parentActivity);
    GlobalSettings.audioManager.show();
  }

  /**
   * Thin wrappers over the shared media controller; they assume GlobalSettings.mediaController is
   * set.
   */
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
    // Fades from currentAlpha to the first argument over the second argument in seconds, and keeps
    // the result. For example ["0.5","0.3"] fades to half opacity in 300 ms.
    AlphaAnimation animation = new AlphaAnimation(currentAlpha,Float.valueOf(args.get(0)));
    animation.setDuration((int)(Float.valueOf(args.get(1))*1000));
    animation.setFillAfter(true);
    this.startAnimation(animation);
    this.currentAlpha = Float.valueOf(args.get(0));
    // Visibility is set at once: GONE for 0, VISIBLE otherwise.
    if (this.currentAlpha == 0){
      this.setVisibility(View.GONE);
    }
    else{
      this.setVisibility(View.VISIBLE);
    }
  }


	/**
	 * Receives the local content source's elements and sections, filters and numbers them, then
	 * configures and, on the first run, places the child. The placement code mirrors
	 * configureView()'s.
	 */
	public void setElementsAndContinue(ArrayList<HashMap<String, Object>> retrievedElements, ArrayList<HashMap<String, Object>> parsedSections){
		//pick information from arrays and leave the section of reading them:
	 elements = retrievedElements;
	   if (elements!=null){
	    processTagsArray(elements);//process tags
	    //add current element position to array:
	    for (int i = 0; i < elements.size();i++){
	        elements.get(i).put("listPosition",i);
	    }
	    
	    DebugClass.Log("Set new elements from LCS: "+elements.toString());
	    
	  }
	  // Without sections, one section holding every element is created, with its size under
	  // "elementsCount".
	  if (parsedSections!=null){
	    sections = parsedSections;
	  }
	  else{//no section information is available: use a single section holding all elements
	    sections = new ArrayList<HashMap<String,Object>>();
	    HashMap<String, Object> temp = new HashMap<String,Object>();
	    temp.put("elementsCount",elements != null ? elements.size() : 0);
	    sections.add(temp);
	  }
	  processTagsArray(sections);//set config params
	  
	  configureChild();//configurations specific to each child
	  
	  //setup child:
	  if (childView != null){
	    childView.setVisibility(View.VISIBLE);
	    // The child is added only while firstRun is still true, which is only the case when the
	    // source replies before configureView() has finished.
	    if (firstRun){//first set parameters:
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
		// The source is dropped once its result has been used.
		cs = null;//ask garbage collector to release this memory
	  }
	}


	/**
	 * YouTube links open in an app that handles them, or else the Play Store page of the YouTube
	 * app, or else an alert. Vimeo links go to VimeoPlayer, and anything else to VideoPlayer.
	 */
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
      Intent i = new Intent(parentActivity, VideoPlayer.class);
      i.putExtra("videoLink", video_path);
      parentActivity.startActivity(i);
	    
	}
  }

  
  /**
   * Hook for subclasses to turn off the refresh on return from the background.
   */
  public boolean shouldAutorefresh(){
    return true;
  }

  public void enterBackground(){
    latestBackgroundEntry = System.currentTimeMillis();
    if (this.adManager != null){
      this.adManager.pauseAds();
    }
  }

  /**
   * On return from the background, the page is refreshed if it was away longer than "ct" minutes
   * (default GlobalSettings.cacheTimeout), "roa" is "yes" and there is a connection. For example,
   * with "ct" 5, an absence of 7 minutes refreshes and one of 3 does not.
   */
  public void exitBackground(){
    if (latestBackgroundEntry != -1){
      //check if autorefreshed is set, refresh if necessary
      if (shouldAutorefresh()){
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

  /**
   * Unless "logpv" is not "yes", the page's avi is added to the session, and a page view is sent
   * to Flurry or Google when the page has a "title".
   */
  public void trackAnalytics(){
    if (getVarValueString(configs,configs,"logpv","yes").equals("yes")){
      GlobalSettings.currentSession.addPages(avi);
      if (GlobalSettings.analytics != null && configs.get("title") != null){
        if (GlobalSettings.analytics.equals("flurry")){
          FlurryAgent.onPageView();
          FlurryAgent.logEvent(configs.get("title").toString());
        }
        else if (GlobalSettings.analytics.equals("google")){
          GlobalSettings.googleTracker.trackPageView("/"+Uri.parse(configs.get("title").toString()));
        }
      }
    }
  }

  public void analyticsReceived(ArrayList<String> args){
  }

  
  
  //favorites section
  
  public void addElementToFavorites(HashMap<String, Object> element,String category, String key, String type, boolean alert, boolean toggle, boolean increment){
	  // Adds an element to a favorites category, or changes an existing entry. Empty category, key
	  // and type become null. The category is the argument, else the element's "cat".
	  if (category != null && category.equals(""))
	    category = null;
	  if (key != null && key.equals(""))
      key = null;
	  if (type != null && type.equals(""))
      type = null;
	  
	  String categoryName = "appc_favs"+((category == null) ? getVarValueString(element, element, "cat", "") : category);
	//get favorites for category:
	  ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
	  //check if the element is already in favorites (itm and key match)
	  boolean alreadyFavd = false;
	  int favIndex = 0;
	  for (int i = 0; i < favs.size(); i++){
	    HashMap<String, Object> favEntry = favs.get(i);
	    // An entry matches when its "itm" equals the element's and it either has no
	    // "appc_favs_key" or has one equal to key. An element without "itm" never matches, so it
	    // is always added.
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
	    // With increment and a "qt", the quantities are added and formatted to "qtdec" decimals.
	    // For example, "2" plus "1.5" gives "3.5" with qtdec 1 and "4" with qtdec 0. Increment
	    // takes precedence over toggle.
	    if (increment && !getVarValueString(element, element, "qt", "").equals("")){
	      //add a positive quantity to the current one:
	        HashMap<String,Object> favEntry = favs.get(favIndex);
	        float newValue = 0;
	        try{
	          newValue = getVarValueFloat(favEntry, favEntry, "qt", 0)+getVarValueFloat(element, element, "qt", 0);
	        }catch(Exception e){}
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
	    // The key and type passed in are stored on the element itself, possibly as null, unless it
	    // already has them.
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
	    // Broadcasting makes every view registered for favorites request its page again.
	    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
	    if (shouldReloadOnAppear){
        reloadData();
      }
	  }
  }

  
  /**
   * Arguments: element index, category, key, type, then "1"/"0" flags for alert, toggle and
   * increment. An index past the end is logged.
   */
  public void favel_c_k_t_a_t_i_(ArrayList<String> args){
    if (elements.size() < Integer.parseInt(args.get(0))+1){
    	DebugClass.Log( "Index exceeds number of elements");
    }
    else{
      //get the item from elements array corresponding to the index
      addElementToFavorites(elements.get(Integer.parseInt(args.get(0))),args.get(1),args.get(2),args.get(3),args.get(4).equals("1"),args.get(5).equals("1"),args.get(6).equals("1"));
    }
  }

  /**
   * The same arguments without the index, applied to every element in turn.
   */
  public void favac_k_t_a_t_i_(ArrayList<String> args){
    for (int i = 0; i < elements.size();i++)
    addElementToFavorites(elements.get(i),args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
  }

  public void favc_k_t_a_t_i_(ArrayList<String> args){
  	// The page's "ef" element wins; parentElement is used only without one.
  	if (parentElement == null && elementFavorite == null){
    	DebugClass.Log( "Nothing to add to favorites!");
    }
    else{
      if (elementFavorite != null)
      addElementToFavorites(elementFavorite,args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
      else
      addElementToFavorites(parentElement,args.get(0),args.get(1),args.get(2),args.get(3).equals("1"),args.get(4).equals("1"),args.get(5).equals("1"));
    }
  }

  /**
   * Category and alert flag; key and type empty, no toggle, no increment.
   */
  public void favc_a_(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","",args.get(1),"0","0")));
  }

  public void favc_(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","","1","0","0")));
  }

  /**
   * Adds the page favorite to the category named by its own "cat", with an alert.
   */
  public void fav(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList("","","","1","0","0")));
  }

  /**
   * Arguments: category, key, page type, element type, last element type, alert, toggle,
   * increment. The page favorite gets the page type, and each element the element type except the
   * last one. With three elements, the first two get argument [3] and the third argument [4].
   */
  public void favpac_k_pt_t_lt_a_t_i_(ArrayList<String> args){
    favc_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),args.get(2),args.get(5),args.get(6),args.get(7))));
    for (int i = 0; i < elements.size();i++){
      addElementToFavorites(elements.get(i),args.get(0),args.get(1),((i == elements.size()-1)?args.get(4):args.get(3)),args.get(5).equals("1"),args.get(6).equals("1"),args.get(7).equals("1"));
    }
  }

  /**
   * Index, category, alert flag; no key, type, toggle or increment.
   */
  public void favel_c_a_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),"","",args.get(2),"0","0")));
  }

  public void favel_c_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),args.get(1),"","","1","0","0")));
  }

  /**
   * Index only: the element's own "cat" with an alert.
   */
  public void favel_(ArrayList<String> args){
    favel_c_k_t_a_t_i_(new ArrayList<String>(Arrays.asList(args.get(0),"","","","1","0","0")));
  }

  /**
   * Adds the selected element, or logs when no row is selected.
   */
  public void favel(ArrayList<String> args){
    if (selectedItem == -1)
      DebugClass.Log( "No currently selected element!");
    else
      favel_(new ArrayList<String>(Arrays.asList(String.valueOf(selectedItem))));
  }

  /**
   * Arguments: item, name, category, key, type, alert, toggle, increment. A new element holding
   * only "itm" and "n" is added.
   */
  public void fav_n_c_k_t_a_t_i_(ArrayList<String> args){
    //(item,name,category,key,type,alert,toggle,increment)
    HashMap<String, Object> element = new HashMap<String, Object>();
    element.put("n",args.get(1));
    element.put("itm",args.get(0));
    addElementToFavorites(element,args.get(2),args.get(3),args.get(4),args.get(5).equals("1"),args.get(6).equals("1"),args.get(7).equals("1"));
  }

  
  //removing from favorites
  public void rfavsel(ArrayList<String> args){
    // Removes the selected element under its own key (any key when it has none) and its own
    // category. The caller's list is cleared and reused for the arguments.
    if (selectedItem == -1)
      DebugClass.Log( "No selected item!");
    else{
      //get selected item and run rfav_k_c_dk_:
      HashMap<String, Object> element = elements.get(selectedItem);
      args.clear();
      args.add(getVarValueString(element,element,"itm",""));
      args.add(getVarValueString(element,element,"appc_favs_key","any"));
      args.add(getVarValueString(element,element,"cat",""));
      args.add("");
      rfav_k_c_dk_(args);
    }
  }

  /**
   * Every entry of the unnamed category is removed, since rfav_ uses "" as the category.
   */
  public void rfavall(ArrayList<String> args){
    rfav_(new ArrayList<String>(Arrays.asList("any","any","","")));
  }

  
  //internal IAP favorites:
  public void favitem_(ArrayList<String> args){
    // Adds one JSON object as a favorite, without alert or toggle; parse errors are logged.
    try{
      //parse the item from json:
      Gson gson = new Gson();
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
      // Each JSON object in the array is copied into a HashMap and added without alert.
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

  
  /**
   * Searches every shared preference whose name contains "appc_favs" for entries with this itm and
   * this "appc_favs_key". Each match has its quantity lowered by value, or is removed. A copy is
   * iterated because matches are removed from the real list.
   */
  @SuppressWarnings("unchecked")
  public void decrementFavsWithItm_key_withValue(String itm, String decrementKey, float value){
    DebugClass.Log("Decrementing items with itm:"+itm+" key:"+decrementKey+" value:"+value);
    Set<String> prefsKeys = ACoreServices.getKeysSharedPreferences();
    for (String categoryName : prefsKeys) {
      if (categoryName.contains("appc_favs")){
        DebugClass.Log( "Searching in category "+categoryName.replace("appc_favs",""));
        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>)ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
          //go through a copy of the favorites to find the ones to decrement
        ArrayList<HashMap<String,Object>> temp = new ArrayList<HashMap<String,Object>>(favs);
        for (int i = 0; i < temp.size(); i++){
          HashMap<String, Object> favEntry = temp.get(i);
          //check item and key:
          if (itm.equals(favEntry.get("itm")) && decrementKey.equals(favEntry.get("appc_favs_key"))){
          // decrement quantity -remove if it's 0
            if (favEntry.get("qt") != null){
              // An unreadable quantity counts as 0. For example, "5" minus 2 leaves "3", and "5"
              // minus 5 removes the entry.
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
            ACoreServices.addToSharedPreferences(categoryName, favs);
          }
        }
      }
    }
  }

  
  /**
   * Arguments: item or "any", key or "any", category, and a decrement key (may be ""). An entry
   * without "appc_favs_key" only matches when the key is "any". A copy is iterated because matches
   * are removed.
   */
  @SuppressWarnings("unchecked")
  public void rfav_k_c_dk_(ArrayList<String> args){
    //get favs and compare the key to given one:
    String categoryName = "appc_favs"+args.get(2);
    ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(categoryName,new ArrayList<HashMap<String,Object>>());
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
        // With a decrement key, favorites of the same item under that key are lowered by the
        // removed entry's quantity.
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

  /**
   * Item and category, any key.
   */
  public void rfav_c_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList(args.get(0),"any",args.get(1),"")));
  }

  /**
   * Key and category, any item.
   */
  public void rfavk_c_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList("any",args.get(0),args.get(1),"")));
  }

  /**
   * One item from the unnamed category, any key.
   */
  public void rfav_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList(args.get(0),"any","","")));
  }

  /**
   * Every entry of one category.
   */
  public void rfavc_(ArrayList<String> args){
    rfav_k_c_dk_(new ArrayList<String>(Arrays.asList("any","any",args.get(0),"")));
  }


    /**
     * Sends favorites to a page: the first argument is the page and each further one a category
     * name. Each category is sent as a JSON array under its name, or under "favs" for a null name,
     * and the page is then pushed.
     */
    public void sendfav_(ArrayList<String> arg) {

        if (arg.size() >= 2) {
            HashMap<String, Object> data = new HashMap<String, Object>();

            for (int i = 1; i < arg.size(); i++) {
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + (arg.get(i) != null ? arg.get(i) : ""), new ArrayList<HashMap<String, Object>>());
                JSONArray favsJson = new JSONArray(favs);
                data.put(arg.get(i) == null ? "favs" : arg.get(i), favsJson.toString());
            }
            NavigatorController nav = new NavigatorController(this.parentActivity);
            DataSource.DataRequest request = new DataSource.DataRequest();
            request.resource = arg.get(0);
            request.data = data;
            nav.delegate = this;
            nav.request = request;
            nav.navigate();
        } else {
            DebugClass.Log("At least two parameters required!");
        }
    }


    /**
     * Arguments: type, alternative type, refresh flag. Works on the selected element with its own
     * key and category.
     */
    public void tfavtselt_at_r_(ArrayList<String> arg) {
        if (selectedItem == -1) {
            DebugClass.Log("No selected item!");
        } else {
            HashMap<String, Object> element = this.elements.get(this.selectedItem);
            tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList(getString(element, "itm"),
                    getVarValueString(element, element, "appc_favs_key", "any"),
                    getVarValueString(element, element, "cat", ""),
                    arg.get(0), arg.get(1), arg.get(2))));
        }
    }


    /**
     * Arguments: category, type, alternative type, refresh flag; the element's key and item come
     * from the selected row.
     */
    public void tfavtselc_t_at_r_(ArrayList<String> arg) {
        if (selectedItem == -1) {
            DebugClass.Log("No selected item!");
        } else {
            HashMap<String, Object> element = this.elements.get(this.selectedItem);
            tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList(getString(element, "itm"),
                    getVarValueString(element, element, "appc_favs_key", "any"),
                    arg.get(0), arg.get(1), arg.get(2), arg.get(3))));
        }
    }


    /**
     * Arguments: item or "any", key or "any", category, type, alternative type, refresh. Matching
     * entries whose type equals the type switch to the alternative; all others are set to the
     * type. For example, with "a" and "b": "a" becomes "b", and "b" or "c" become "a".
     */
    public void tfavt_k_c_t_at_r_(ArrayList<String> arg) {
        String categoryName = "appc_favs" + arg.get(2);
        ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
        for (int i = 0; i < favs.size(); i++) {
            HashMap<String, Object> fv = favs.get(i);
            if (fv.get("itm").equals(arg.get(0)) || arg.get(0).equals("any")) {
                if ((fv.get("appc_favs_key") != null && fv.get("appc_favs_key").equals(arg.get(1))) || arg.get(1).equals("any")) {
                    if (fv.get("appc_favs_type").equals(arg.get(3))) {
                        fv.put("appc_favs_type", arg.get(4));
                    } else {
                        fv.put("appc_favs_type", arg.get(3));
                    }
                }
            }
        }
        ACoreServices.addToSharedPreferences(categoryName, favs);
        // "1" refreshes the page without a HUD.
        if (arg.get(5).equals("1")) {
            qrefresh(null);
        }
    }


    /**
     * Arguments: a key, then value/property pairs as for rpa_. Every element whose "::"-separated
     * "key" list contains the key is passed to rpa_ with its index in place of the key. The data
     * is then reloaded.
     */
    public void rpsk_(ArrayList<String> arg) {
        if (arg.size() >= 3) {
            String key = arg.get(0);

            for (int i = 0; i < this.elements.size(); i++) {
                HashMap<String, Object> element = this.elements.get(i);
                if (element.get("key") != null) {
                    String elementkey = element.get("key").toString();
                    ArrayList<String> ekeys = new ArrayList<String>();
                    String[] temp = elementkey.split("::", -1);
                    for (int j = 0; j < temp.length; j++) {
                        if (temp[j].length() > 0) {
                            ekeys.add(temp[j]);
                        }
                    }
                    for (int k = 0; k < ekeys.size(); k++) {
                        if (ekeys.get(k).equals(key)) {
                            // The list is changed in place, so each later rpa_ call sees the
                            // previous element's index first, and then this one.
                            arg.remove(0);
                            arg.add(0, "" + this.elements.indexOf(element));
                            rpa_(arg);
                        }
                    }
                }
            }
            reloadData();
        } else {
            DebugClass.Log("rpsk_ Insufficient arguments");
        }

    }


    /**
     * Hook for subclasses that can redraw their elements without a new request.
     */
    public void reloadData() {

    }


    /**
     * Arguments: element index, then pairs of value and property. Values of "pr" and "rspr" have
     * "__" turned into "::", and values of "a" and "rsa" have "_" turned into ":". For example
     * ["2","go_x","a"] sets element 2's "a" to "go:x".
     */
    public void rpa_(ArrayList<String> arg) {
        if (arg.size() < 3) {
            DebugClass.Log("rpa_ Insufficient arguments");
        } else {
            HashMap<String, Object> element = this.elements.get(Integer.parseInt(arg.get(0)));

            if (element == null) {
                DebugClass.Log("No view found!");
            } else {
                String key;
                String value;
                for (int i = 0; i < (arg.size() - 1) / 2; i++) {
                    key = arg.get(i * 2 + 2);
                    value = arg.get(i * 2 + 1);
                    if (key.equals("pr") || key.equals("rspr")) {
                        value = value.replace("__", "::");
                    } else if (key.equals("a") || key.equals("rsa")) {
                        value = value.replace("_", ":");
                    }
                    DebugClass.Log("Setting value " + value + " for property " + key);
                    element.put(key, value);
                }
            }
        }

    }


    /**
     * Shows the HUD, reads GPS with accuracy 2 on a new thread and hands the result to
     * GetLocation. The destination is two arguments, or one argument holding both parts split on
     * "::" or, without "::", on a space.
     */
    public void dirl_l_(final ArrayList<String> arg) {

        locationHandler = new GetLocation(this.parentActivity);
        HudManager.getInstance().showHud();
        Thread locationThread = new Thread() {
            @Override
            public void run() {

                UtilitiesClass.Coordinates coords = UtilitiesClass.getGPS(2);
                Message msg = Message.obtain();
                ArrayList<Object> toSend = new ArrayList<Object>();
                if (arg.size() == 2) {
                    toSend.add(arg);
                } else {
                    String latlon = arg.get(0);
                    toSend.add(new ArrayList<String>(Arrays.asList(latlon.contains("::") ? latlon.split("::", -1) : latlon.split(" ", -1))));
                }
                toSend.add(coords);
                msg.obj = toSend;
                locationHandler.sendMessage(msg);
            }
        };
        locationThread.start();
    }


    /**
     * Arguments: message, date as "yyyy-MM-dd HH:mm:ss", minutes before. The alarm time is the
     * date plus UtilitiesClass.getTimezone() hours, minus the minutes. For example, a timezone of
     * "2" and "15" minutes fire 1 h 45 min after the parsed time.
     */
    public void spn_d_b_(ArrayList<String> arg) {
        Intent intent = new Intent(this.parentActivity, AlarmReceiver.class);
        intent.putExtra("alarm_message", arg.get(0));
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = dateFormat.parse(arg.get(1));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(UtilitiesClass.getTimezone()));
            cal.add(Calendar.MINUTE, -(int) Float.parseFloat(arg.get(2)));
            // The request code is the current time in milliseconds cut to an int. It is also the
            // notification's uid, which rpn_ uses to cancel it.
            int reqCode = (int) System.currentTimeMillis();

            intent.putExtra("uid", "" + reqCode);
            PendingIntent sender = PendingIntent.getBroadcast(this.parentActivity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) this.parentActivity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            // The notification is also saved under "appc_notifs", so it can be listed and removed
            // later.
            ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
            LCSNotifications.LocalNotification temp = new LCSNotifications.LocalNotification();
            temp.alertBody = arg.get(0);
            temp.fireDate = cal.getTimeInMillis();
            temp.finalDate = date;
            temp.uid = "" + reqCode;
            notifs.add(temp);
            ACoreServices.addToSharedPreferences("appc_notifs", notifs);
        } catch (ParseException e) {
            DebugClass.Log("Cannot set local push notification: " + e);
        }


    }


    /**
     * Cancels the alarm whose uid equals the argument. A PendingIntent with the same request code
     * and target matches the stored alarm, and the stored entry is removed too.
     */
    public void rpn_(ArrayList<String> arg) {
        ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
        for (int i = 0; i < notifs.size(); i++) {
            LCSNotifications.LocalNotification aNotif = notifs.get(i);
            if (aNotif.uid.equals(arg.get(0))) {

                Intent intent = new Intent(this.parentActivity, AlarmReceiver.class);
                intent.putExtra("alarm_message", aNotif.alertBody);

                PendingIntent sender = PendingIntent.getBroadcast(this.parentActivity, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager am = (AlarmManager) this.parentActivity.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
                notifs.remove(aNotif);
                ACoreServices.addToSharedPreferences("appc_notifs", notifs);
                break;
            }
        }
    }


    /**
     * Reminds about the selected element's "dt" date, named by its "n", the argument's number of
     * minutes before; without a "dt" an alert is shown.
     */
    public void spn_(ArrayList<String> arg) {
        if (this.selectedItem >= 0) {
            HashMap<String, Object> current = this.elements.get(this.selectedItem);
            if (current.get("dt") == null) {

                ArrayList<String> arg2 = new ArrayList<String>();
                arg2.add("No date associated with item");
                alert_(arg2);

            } else {
                ArrayList<String> arg2 = new ArrayList<String>();
                arg2.add("" + current.get("n"));
                arg2.add("" + current.get("dt"));
                arg2.add(arg.get(0));
                spn_d_b_(arg2);
            }
        }

    }


    /**
     * Same as spn_ with 5 minutes.
     */
    public void spn(ArrayList<String> arg) {
        ArrayList<String> newArg = new ArrayList<String>();
        newArg.add("5");
        spn_(newArg);
    }


    /**
     * The fourth argument is the product type; types 2 and 4 are subscriptions. Direct buy
     * requests GlobalSettings.storeAction.product, and a subscription needs subscription billing
     * or nothing happens. Without direct buy, a StoreWindow gets all the arguments.
     */
    public void sswt_i_d_t_(ArrayList<String> arg) {
        if (GlobalSettings.billingEnabled) {
            if (GlobalSettings.directBuy) {

                int type = Integer.parseInt(arg.get(3));
                boolean subscription = false;
                if (type == 2 || type == 4) {
                    subscription = true;
                }

                if (subscription && GlobalSettings.subscriptionBillingEnabled) {
                    BillingController.requestSubscription(parentActivity, GlobalSettings.storeAction.product, true, null);
                } else if (!subscription) {
                    BillingController.requestPurchase(parentActivity, GlobalSettings.storeAction.product, true, null);
                }
            } else {
                StoreWindow sw = new StoreWindow(this.parentActivity, arg);
                sw.show();
            }
        } else {
            ArrayList<String> alert = new ArrayList<String>();
            alert.add("Cannot make purchases on this device!");
            alert_(alert);
        }
    }


    /**
     * Stores uses and end values in a secured bundle named after the product; shouldRemoveElement
     * checks products through these bundles. Then any pending store action runs once, and
     * purchases are confirmed.
     */
    public void activateProduct_uses_until_receipt_(ArrayList<String> arg) {
        String product = arg.get(0);
        String uses = arg.get(1);
        String until = arg.get(2);
        SecuredStorage.putSecuredBundle(product, "uses", uses);
        SecuredStorage.putSecuredBundle(product, "until", until);

        if (GlobalSettings.storeAction != null) {
            ActionManager manager = new ActionManager();
            manager.performAction(GlobalSettings.storeAction, GlobalSettings.storeAction.target);
            GlobalSettings.storeAction = null;
        }
        BillingController.confirmPurchases(this.parentActivity);
    }


    /**
     * Removing the bundle makes the product count as missing for "prod" and "nprod" tags.
     */
    public void deactivateProduct_(ArrayList<String> arg) {
        SecuredStorage.removeSecuredBundle(arg.get(0));
        BillingController.confirmPurchases(this.parentActivity);
    }


    /**
     * Shows the social login dialog; failures are logged.
     */
    public void login(ArrayList<String> arg) {
        try {
            SocialLoginDialog.getInstance().show(GlobalSettings.fragmentManager, "sociallogindialog");
        } catch (Exception e) {
            DebugClass.Log("Could not show the login dialog: " + e);
        }
    }


    /**
     * Logs in with the first adapter whose uidName() equals the argument.
     */
    public void li_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                adapter.login();
                break;
            }
        }
    }


    /**
     * Logs out the matching adapter. "logged" is set to "no" even when no adapter matched.
     */
    public void lo_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                adapter.logout();
                break;
            }
        }
        GlobalSettings.userManager.setUserInfo("no", "logged");
    }


    /**
     * Logs the matching adapter in or out, depending on its current state.
     */
    public void tl_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                if (adapter.isLogged) {
                    adapter.logout();
                } else {
                    adapter.login();
                }
                break;
            }
        }
    }


    /**
     * Arguments are value then key, in the order setUserInfo takes them.
     */
    public void sud_k_(ArrayList<String> arg) {
        //sud_k 						- setUserInfo:forKey: - saves a value to key
        GlobalSettings.userManager.setUserInfo(arg.get(0), arg.get(1));
    }


    public void rudk_(ArrayList<String> arg) {
        // Remove User Info Key
        GlobalSettings.userManager.removeUserInfoKey(arg.get(0));
    }


    public void setUserInfo_forKey_(ArrayList<String> arg) {
        sud_k_(arg);
    }


    /**
     * Shares the current page's element without a provider.
     */
    public void share(ArrayList<String> arg) {
        share_(null);
    }


    /**
     * Shares the element at index page: its "n", "d", "url" and "i", plus the provider from the
     * first argument if one is given.
     */
    public void share_(ArrayList<String> args) {

        HashMap<String, Object> element = this.elements.get(this.page);
        this.share_t_u_i_s_(new ArrayList<String>(Arrays.asList(getVarValueString(element, element, "n", null),
                getVarValueString(element, element, "d", null),
                getVarValueString(element, element, "url", null),
                getVarValueString(element, element, "i", null),
                (args != null) ? args.get(0) : null)));
    }


    public void share_t_u_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }


    public void share_t_u_i_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }


    public void share_t_u_i_s_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }


    /**
     * Arguments by position: title, text, URL (default the app URL), image, provider, then
     * optional "at", "al", "ga", "go", "m" and "p" values. Missing positions are left out, and the
     * item type is always "content".
     */
    public void share_t_u_i_s_at_al_ga_go_m_p_(ArrayList<String> arg) {
        HashMap<String, Object> shareItem = new HashMap<String, Object>();

        shareItem.put("title", (arg.get(0) != null) ? arg.get(0) : "");
        shareItem.put("text", (arg.get(1) != null) ? arg.get(1) : "");
        shareItem.put("url", (arg.get(2) != null) ? arg.get(2) : GlobalSettings.appUrl);
        if (arg.size() > 3) {
            shareItem.put("itemimage", (arg.get(3) != null) ? arg.get(3) : null);
        }
        if (arg.size() > 4) {
            shareItem.put("provider", (arg.get(4) != null) ? arg.get(4) : null);
        }

        shareItem.put("itemType", "content");
        if ((arg.size() > 5) && (arg.get(5) != null)) {
            shareItem.put("at", arg.get(5));
        }
        if ((arg.size() > 6) && (arg.get(6) != null)) {
            shareItem.put("al", arg.get(6));
        }
        if ((arg.size() > 7) && (arg.get(7) != null)) {
            shareItem.put("ga", arg.get(7));
        }
        if ((arg.size() > 8) && (arg.get(8) != null)) {
            shareItem.put("go", arg.get(8));
        }
        if ((arg.size() > 9) && (arg.get(9) != null)) {
            shareItem.put("m", arg.get(9));
        }
        if ((arg.size() > 10) && (arg.get(10) != null)) {
            shareItem.put("p", arg.get(10));
        }

        GlobalSettings.userManager.loginAndExecuteShare(shareItem);

    }


    /**
     * Opens the search dialog with this page's avi and page name, so the search can act on this
     * page.
     */
    public void search(ArrayList<String> arg) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "search");
        xAction.put("avi", this.configs.get("avi"));
        xAction.put("xmlname", this.paramXml);
        try {
            SearchDialog.getInstance(xAction).show(GlobalSettings.fragmentManager, "searchdialog");
        } catch (Exception e) {
            DebugClass.Log("Could not show the search dialog: " + e);
        }

    }


    public void advsearch(ArrayList<String> arg) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "advsearch");
        xAction.put("avi", this.configs.get("avi"));
        xAction.put("xmlname", this.paramXml);
        try {
            SearchDialog.getInstance(xAction).show(GlobalSettings.fragmentManager, "searchdialog");
        } catch (Exception e) {
            DebugClass.Log("Could not show the search dialog: " + e);
        }
    }


    /**
     * Passes the third, second and first arguments to putDataToGID in that order.
     */
    public void s_k_gid_(ArrayList<String> arg) {
        UtilitiesClass.putDataToGID(arg.get(2), arg.get(1), arg.get(0));
    }


    /**
     * Arguments: a form id followed by key/value pairs. For example [g, a, 1, b, 2] stores two
     * values. An even count is ignored.
     */
    public void sgid_(ArrayList<String> arg) {
        String gid = arg.get(0);

        // Expects the gid followed by key/value pairs
        if ((arg.size() > 1) && ((arg.size() - 1) % 2 == 0)) {
            for (int i = 1; i < arg.size(); i += 2) {
                UtilitiesClass.putDataToGID(gid, arg.get(i + 1), arg.get(i));
            }
        }
    }


    public void rgid_(ArrayList<String> arg) {
        UtilitiesClass.removeAllDataFromGid(arg.get(0));
    }


    public void r_gid_(ArrayList<String> arg) {
        UtilitiesClass.removeKeyFromGid(arg.get(0), arg.get(1));
    }


    /**
     * Shows a menu of the menu elements whose "mid" equals the argument and that have a "t". The
     * dialog opens even when none match, as long as the page has menu elements.
     */
    public void menu_(ArrayList<String> arg) {
        String mid = arg.get(0);
        ArrayList<HashMap<String, Object>> menuOptions = null;
        if (this.menuElements != null) {
            menuOptions = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < this.menuElements.size(); i++) {
                HashMap<String, Object> currentElement = this.menuElements.get(i);
                if (getVarValueString(currentElement, currentElement, "mid", "empty").equals(mid)) {
                    if (!getVarValueString(currentElement, currentElement, "t", "empty").equals("empty")) {
                        menuOptions.add(currentElement);
                    }
                }
            }
        }

        try {
            if (menuOptions != null) {
                MenuDialog.getInstance(menuOptions, this).show(GlobalSettings.fragmentManager, "menuDialog");
            }
        } catch (Exception e) {
            DebugClass.Log("Could not show the menu dialog: " + e);
        }
    }


    /**
     * Switches the app language to the code given.
     */
    public void setl_(ArrayList<String> arg) {

        //setLocaleString
        DebugClass.Log("Setting locale " + arg.get(0));
        UtilitiesClass.setLanguage(arg.get(0));
    }


    /**
     * Applies each form value whose key contains "appc_locale" as a language.
     */
    public void setlgid_(ArrayList<String> arg) {
        HashMap<String, Object> data = UtilitiesClass.dataForForm(arg.get(0));
        //setLanguageFromGuid
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().contains("appc_locale")) {
                setl_(new ArrayList<String>(Arrays.asList(entry.getValue().toString())));
            }
        }

    }


    /**
     * Performs every action group whose "agid" equals the argument, in page order.
     */
    public void pag_(ArrayList<String> arg) {
        ActionManager manager = new ActionManager();
        for (int i = 0; i < this.actionGroups.size(); i++) {
            HashMap<String, Object> action = actionGroups.get(i);
            if (getVarValueString(action, action, "agid", "").equals(arg.get(0))) {
                manager.performAction(manager.actionFromDictionary(action), this);
            }
        }
    }


    /**
     * Arguments: tab index, then category names; the tab's badge shows the total count of
     * favorites in them. An argument containing "key:" sets a type filter, so it and every later
     * category count only entries of that "appc_favs_type". A total of 0 hides the badge.
     */
    public void synctcfav_(ArrayList<String> arg) {
        if (arg.size() < 2) {
            DebugClass.Log("Insufficient arguments");
        } else if (GlobalSettings.tabBarView != null) {
            int index = Integer.parseInt(arg.get(0));
            int total = 0;
            String countOnlyType = null;
            for (int i = 1; i < arg.size(); i++) {
                if (arg.get(i).contains("key:")) {
                    countOnlyType = arg.get(i).replace("key:", "");
                }
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + arg.get(i), new ArrayList<HashMap<String, Object>>());

                if (countOnlyType == null) {
                    total += favs.size();
                } else {
                    for (int j = 0; j < favs.size(); j++) {
                        if (getString(favs.get(j), "appc_favs_type").equals(countOnlyType)) {
                            total++;
                        }
                    }
                }
            }
            TextViewCustomFont tabItem = (TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(index).findViewById(R.id.badgeText);
            if (total == 0) {
                tabItem.setCustomText(null);
                tabItem.setVisibility(View.GONE);
                GlobalSettings.tabBarView.tabBarElements.get(index).put("badgeText", null);

            } else {
                tabItem.setCustomText("" + total);
                tabItem.setVisibility(View.VISIBLE);
                GlobalSettings.tabBarView.tabBarElements.get(index).put("badgeText", "" + total);
            }
            GlobalSettings.tabBarView.updateBadgeText();
        }
    }


	/**
	 * Changes tab badge text.
	 * If there is no badge text, sets it as {INCREMENT_VALUE}
	 * {INCREMENT_VALUE};{TAB_NUMBER}
	 */
	public void itc_i_(ArrayList<String> args) {
		// For example, a badge showing "3" and arguments ["2","1"] shows "5" on tab 1; an empty
		// badge counts as 0.
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(1)))
				.findViewById(R.id.badgeText));
		int value = 0;
		if (badge.getText() == null || badge.getText().length() == 0) {
			value = 0;
		} else {
			value = Integer.parseInt(badge.getText().toString());
		}
		value += Integer.parseInt(args.get(0));
		badge.setCustomText("" + value);
		GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(args
				.get(1))).put("badgeText", "" + value);
		badge.setVisibility(View.VISIBLE);
		GlobalSettings.tabBarView.updateBadgeText();
	}


	/**
	 * Changes tab badge text.
	 * If the resulting badge text is smaller than 1, removes it.
	 * {DECREMENT_VALUE};{TAB_NUMBER}
	 */
	public void dtc_i_(ArrayList<String> args) {
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(1)))
				.findViewById(R.id.badgeText));
		int value = 0;
		if (badge.getText() == null || badge.getText().length() == 0) {
			value = 0;
		} else {
			value = Integer.parseInt(badge.getText().toString());
		}
		value -= Integer.parseInt(args.get(0));
		if (value <= 0) {
			badge.setCustomText(null);
			badge.setVisibility(View.GONE);
			GlobalSettings.tabBarView.tabBarElements.get(
					Integer.parseInt(args.get(1))).put("badgeText", null);
		} else {
			badge.setCustomText("" + value);
			badge.setVisibility(View.VISIBLE);
			GlobalSettings.tabBarView.tabBarElements.get(
					Integer.parseInt(args.get(1))).put("badgeText", "" + value);
		}
		GlobalSettings.tabBarView.updateBadgeText();
	}

	
	/**
	 * Removes tab badge text.
	 */
	public void ctci_(ArrayList<String> args) {
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(0)))
				.findViewById(R.id.badgeText));
		badge.setCustomText(null);
		badge.setVisibility(View.GONE);
		GlobalSettings.tabBarView.tabBarElements.get(
				Integer.parseInt(args.get(0))).put("badgeText", null);
		GlobalSettings.tabBarView.updateBadgeText();
	}


	/**
	 * Saves a new value in the shared app storage.
	 * {VALUE};{KEY}
	 */
	public void ss_k_(ArrayList<String> args) {
		// Writes into the "datastore" bundle that "sk"/"nsk" tags, "[key:]" function arguments and
		// the key-sending navigation read.
		SecuredStorage.putSecuredBundle("datastore", args.get(1), args.get(0));
	}

	
	/**
	 * Removes a saved value from the shared app storage.
	 * {KEY}
	 */
	public void rs_(ArrayList<String> args) {
		SecuredStorage.removeSecuredBundleKey("datastore", args.get(0));
	}

	
	/**
	 * Modifies the allowed orientations list.
	 * {ORIENTATION}
	 */
	public void allowo_(ArrayList<String> args) {
		if (widgetParent == null) { // only views outside a widget change the orientation
			if (args.get(0).equals("p")) {
				portraitAllowed = true;
				landscapeAllowed = false;
				GlobalSettings.currentOrientationIsLandscape = false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			} else if (args.get(0).equals("l")) {
				portraitAllowed = false;
				landscapeAllowed = true;
				GlobalSettings.currentOrientationIsLandscape = true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (args.get(0).equals("pl")) {
				portraitAllowed = true;
				landscapeAllowed = true;
				UtilitiesClass.setOrientation(parentActivity, 0);
				if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
					GlobalSettings.currentOrientationIsLandscape = true;
				} else {
					GlobalSettings.currentOrientationIsLandscape = false;
				}
			}
		}
	}

	
	/**
	 * Tells the activity whether to show menu button or not.
	 * {yes|no}
	 */
	public void tlv_(ArrayList<String> args) {
		// Needs the toolbar, which exists only when the page has buttons.
		if (args.get(0).equals("yes")) {
			mMenu.setVisibility(true);
		} else {
			mMenu.setVisibility(false);
		}
	}

	
	/**
	 * Allows the app to go to sleep.
	 * {yes|no}
	 */
	public void allowsleep_(ArrayList<String> args) {
		if (args.get(0).equals("yes")) {
			parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	
	/**
	 * Stores the ads removal as purchased and jumps to alert_.
	 */
	public void dropads_(ArrayList<String> args) {
		// The stored bundle stops configureView() from creating ads outside test mode; the
		// arguments are then shown as an alert.
		SecuredStorage.putSecuredBundle("dropads", "purchased", "yes");
		alert_(args);
	}

	
	/**
	 * Tries to restore past transactions.
	 */
	public void restoreprod(ArrayList<String> args) {
		if (GlobalSettings.billingEnabled) {
			HudManager.getInstance().showHud();
			BillingController.restoreTransactions(parentActivity);
		} else {
			ArrayList<String> params = new ArrayList<String>();
			params.add("Cannot restore purchases on this device!");
			alert_(params);
		}
	}


	/**
	 * Initiates the aviary edit-then-send procedure.
	 * 
	 * {IMAGE};{RESOURCE}
	 */
	public void ei_send_(ArrayList<String> args) {
		// Arguments: image, then the page that receives the edited image. An http image goes
		// straight to the editor; a local asset is first copied by loadLocalImageForAviary. The
		// editor is started for result with request code 5.
		GlobalSettings.aviaryEditSend = new NavigatorController(parentActivity);
		if (!GlobalSettings.aviaryEditSend.started) {
			GlobalSettings.aviaryEditSend.delegate = this;
			DataSource.DataRequest req = new DataSource.DataRequest();
			req.resource = args.get(1);
			GlobalSettings.aviaryEditSend.request = req;
		}
		// if the image is loaded from http
		if (args.get(0).startsWith("http")) {
			// send into aviary edit mode
			Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
			newIntent.setData(Uri.parse(args.get(0)));
			newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
			newIntent.putExtra("output", Uri.parse(GlobalSettings.intFilesDir + "aviarytemp.tmp"));
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newIntent.putExtra("output-quality", 100);
			newIntent.putExtra("effect-enable-fast-preview", true);
			parentActivity.startActivityForResult(newIntent, 5);
		} else {
			new loadLocalImageForAviary().execute(args.get(0));
		}
	}

	/**
	 * Builds a hidden WebView holding the page's script functions. aps_url loads a URL through a
	 * temporary iframe, and the client below turns those loads into actions, calls or emails.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void addScripts() {
		// generating the scripts
		if (functions == null || functions.size() == 0) {
			return;
		}
		String js = "<script>\r function aps_url(url){var iframe = document.createElement(\"IFRAME\");iframe.setAttribute(\"src\", url);document.documentElement.appendChild(iframe);iframe.parentNode.removeChild(iframe);iframe = null;}\r";
		for (int i=0;i<functions.size();i++) {
			HashMap<String, Object> function = functions.get(i);
			// Each function becomes "function name(args) {content}", with "::" in "args" turned
			// into commas.
			js += "function " + function.get("name") + "(";
			js += function.get("args").toString().replace("::", ",");
			js += ") {" + function.get("content") +  "}\r";
		}
		js += "</script>";
		DebugClass.Log("Adding functions: " + js);
		if (functionsContainer != null) {
			functionsContainer = null;
		}
		functionsContainer = new WebView(parentActivity);
		functionsContainer.getSettings().setJavaScriptEnabled(true);
		functionsContainer.setWebViewClient(new WebViewClient() {
			@Override
	        public void onLoadResource (WebView view, String url) {
				// For the custom action scheme, the host with "." turned into "_" names the
				// action, and an "_" is added when there is a query. A query that is a single bare
				// value becomes "pr"; otherwise each pair becomes a key. For example
				// "…://p?page.xml" runs "p_" with pr "page.xml". A fragment sets the target avi.
				if (url.startsWith("minevel-act")) {
					HashMap<String, Object> query = new HashMap<String, Object>();
					Uri myUri = Uri.parse(url);
					if (myUri.getHost() != null) {
						query.put("a", myUri.getHost().replace(".", "_"));
					}
					if (myUri.getQuery() != null) {
						String action = getVarValueString(query, query, "a", null);
						if (action != null) {
							if (!action.endsWith("_")) {
								action = action + "_";
							}
							query.put("a", action);
						}
						List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(url), "UTF-8");
						if (paramsList.size() == 1 && paramsList.get(0).getValue() == null) {
							query.put("pr", paramsList.get(0).getName());
						} else {
							for (int i=0;i<paramsList.size();i++) {
								NameValuePair param = paramsList.get(i);
								query.put(param.getName(), param.getValue());
							}
						}
					}
					// converting url into action
					ActionManager newAction = new ActionManager();
					Action act = newAction.actionFromDictionary(query);
					act.target = GenericViewController.this;
					if (myUri.getFragment() != null) {
						act.targetAvi = myUri.getFragment();
					}
					// performing action
					newAction.performAction(act);
				} else if (url.startsWith("tel:")) {
					call_(new ArrayList<String>(Arrays.asList(url.substring(4))));
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					e_t_b_(new ArrayList<String>(Arrays.asList(mt.getTo(), mt.getSubject(), mt.getBody())));
				}
				// Every intercepted load is stopped, so the script page never navigates away.
				view.stopLoading();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		functionsContainer.loadData(js, "text/html", "UTF-8");
	}

	
	/**
	 * Calls a function from the list on parent page.
	 * {FUNCTION_NAME};{ARGUMENT_1};{ARGUMENT_2}... 
	 * For arguments replaces the [gid:FORMID] by an array of the items in form,
	 * replaces the [key:KEY] by the actual value.
	 */
	public void func_(ArrayList<String> args) {
		// Calls a script function. The first argument, the name, is removed from the caller's
		// list. "[gid:F]" becomes an object literal of form F's values, "[key:K]" becomes the
		// stored datastore value, and anything else becomes a quoted string.
		if (functionsContainer == null) {
			DebugClass.Log("No functions defined!");
			return;
		}
		if (args.size() == 0) {
			DebugClass.Log("Function name required!");
			return;
		}
		String function = "";
		String functionName = args.remove(0);
		ArrayList<String> arguments = new ArrayList<String>();
		for (int i=0;i<args.size();i++) {
			String argument = args.get(i);
			if (argument.contains("[gid:")) {
				HashMap<String, Object> data = UtilitiesClass.dataForForm(argument.replace("[gid:", "").replace("]", ""));
				String new_argument = "{";
				for (Map.Entry<String, Object> entry: data.entrySet()) {
					new_argument += jsString(entry.getKey()) + ":" + jsString(entry.getValue()) + ",";
				}
				new_argument += "}";
				arguments.add(new_argument);
			} else if (argument.contains("[key:")) {
				HashMap<String, Object> ds = SecuredStorage.getSecuredBundle("datastore");
				if (ds == null) {
					ds = new HashMap<String, Object>();
				}
				String value = getVarValueString(ds, ds, argument.replace("[key:", "").replace("]", ""), "");
				arguments.add(jsString(value));
			} else {
				arguments.add(jsString(argument));
			}
		}
		function += functionName + "(";
		function += UtilitiesClass.implode(arguments, ",");
		function += ")";
		DebugClass.Log("Calling function: " + function);
		// For example, ["show","x"] runs "javascript:show('x');" in the hidden WebView.
		functionsContainer.loadUrl("javascript:"+function+";");
	}


	/**
	 * Returns the value as a single-quoted JavaScript string literal.
	 */
	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('\'');
		return sb.toString();
	}


	/**
	 * Stores An image in the device gallery
	 * {IMAGE_URL/RESOURCE}
	 * 
	 */
	public void si_(ArrayList<String> args) {
		// Runs on a new thread: loads the image, writes it as a PNG named by the current time into
		// the shared Pictures folder, asks the media scanner to index it and shows "Photo saved".
		new Thread() {
			public void run() {
				File internalFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + System.currentTimeMillis() + ".png");
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					// mkdirs() creates the file's own path as a folder along with its parents;
					// delete() removes that last empty folder, so createNewFile() can make the
					// file there.
					internalFile.mkdirs();
					internalFile.delete();
					internalFile.createNewFile();
					fos = new FileOutputStream(internalFile);
					bos = new BufferedOutputStream(fos);
					try {
						// The image task is waited on with get(), which blocks only this worker
						// thread.
						Bitmap pic = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(args.get(0))).get();
						pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(internalFile);
						mediaScanIntent.setData(contentUri);
						parentActivity.sendBroadcast(mediaScanIntent);
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException fnfe) {
					DebugClass.Log("FNF EX: " + fnfe.toString());
				} catch (IOException ioe) {
					DebugClass.Log("IO EX: " + ioe.toString());
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ioe) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ioe) {
						}
					}
				}
			}
		}.start();
	}

	
	/**
	 * Changes the background color of the view without transition.
	 */
	public void sbc_(ArrayList<String> args) {
		// Adds a 0 ms duration to the caller's list and changes the colour through sbc_d_.
		args.add("0");
		sbc_d_(args);
	}

	
	/**
	 * Changes the background color of the view with a transition.
	 * {COLOR};{TIME_IN_MS}
	 */
	public void sbc_d_(ArrayList<String> args) {
		// Fades from the current "bc" colour to the new one over the given milliseconds; the page
		// must have a "bc" config. The new colour is stored in configs, and the image and video
		// background configs are removed.
		ColorDrawable[] color = {new ColorDrawable(UtilitiesClass.getColorFromString(configs.get("bc").toString())), new ColorDrawable(UtilitiesClass.getColorFromString(args.get(0)))};
		BGColorTransitionDrawable trans = new BGColorTransitionDrawable(color, Integer.parseInt(args.get(1)));
		this.setBackgroundDrawable(trans);
        trans.changeColor();
        configs.put("bc", args.get(0));
        configs.remove("bi");
        configs.remove("lbi");
        configs.remove("bv");
	}

	/**
	 * Selects the element at the given index and performs its action.
	 * {ELEMENT_IDX}
	 */
	public void select_(ArrayList<String> args) {
		// Marks the element selected and performs its action, passing genericAction along; an
		// index outside elements is logged.
		int elmIdx = Integer.parseInt(args.get(0));
		if (elements != null && elmIdx >= 0 && elmIdx < elements.size()) {
			selectedItem = elmIdx;
			ActionManager actionManager = new ActionManager();
			actionManager.performAction(actionManager.actionFromDictionary(elements.get(elmIdx)), this, genericAction);
		} else {
			DebugClass.Log("Out of bounds!");
		}
	}

	
	/**
	 * Presents a modal with designed form for user to create
	 * a new article
	 * 
	 * {PARAMETER}
	 */
	public void ai_(ArrayList<String> args) {
		// Opens a modal form with title, description and image fields, each with "res" set to
		// "yes". Send runs addarticle with the argument as "pr"; the form id "ai_addarticle" is
		// the one addarticle reads.
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				HashMap<String, Object> pConfigs = new HashMap<String, Object>();
				pConfigs.put("title", localizedString("Post"));
				pConfigs.put("al", "l");
				pConfigs.put("gid", "ai_addarticle");
				ArrayList<HashMap<String, Object>> pElements = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "title");
				temp.put("type", "tf");
				temp.put("plh", "title");
				temp.put("res", "yes");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("key", "image");
				temp.put("type", "i");
				temp.put("title", localizedString("Attach image"));
				temp.put("res", "yes");
				pElements.add(temp);
				ArrayList<HashMap<String, Object>> pButtons = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				pButtons.add(btn);
				btn = new HashMap<String, Object>();
				btn.put("a", "addarticle");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				pButtons.add(btn);
				FormViewController ai = new FormViewController(parentActivity);
				ai.configs = pConfigs;
				ai.elements = pElements;
				ai.buttons = pButtons;
				ai.initialize();
				parentActivity.modal(ai, avi);
			}
		});
	}


    /**
     * Like ai_ with a single description field under the form id "post_addarticle". The form is
     * not initialized here before modal() is called.
     */
    public void post_(final ArrayList<String> args) {

            parentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
                    viewConfigs.put("title", localizedString("Add Post"));
                    viewConfigs.put("al", "l");
                    viewConfigs.put("gid", "post_addarticle");

                    //Setting page elements.
                    ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> temp;
                    temp = new HashMap<String, Object>();
                    temp.put("key", "desc");
                    temp.put("type", "ta");
                    temp.put("tah", "50");
                    temp.put("res", "yes");
                    viewElements.add(temp);

                    //Setting buttons.
                    ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

                    HashMap<String, Object> btn = new HashMap<String, Object>();
                    btn.put("a", "closeModal");
                    btn.put("p", "ln");
                    btn.put("t", localizedString("Cancel"));
                    btn.put("br", "yes");
                    viewButtons.add(btn);

                    btn = new HashMap<String, Object>();
                    btn.put("a", "addpost");
                    btn.put("pr", args.get(0));
                    btn.put("p", "rn");
                    btn.put("t", localizedString("Send"));
                    btn.put("br", "yes");
                    viewButtons.add(btn);

                    FormViewController form = new FormViewController(parentActivity);
                    form.configs = viewConfigs;
                    form.elements = viewElements;
                    form.buttons = viewButtons;

                    parentActivity.modal(form, avi);
                }
            });
    }


    /**
     * Posts the article form's values with the category from the argument, closes the modal and
     * refreshes parent, the view that was on top of the stack when this one was built.
     */
    public void addarticle(final ArrayList<String> args) {

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("act", "addarticle");
            data.put("cat", args.get(0));
            data.putAll(UtilitiesClass.dataForForm("ai_addarticle"));

            xActionManager.getInstance().postXActionWithData(data, this, DataSource.APSHudType.kAPSHudTypeNone);

            closeModal(null);
            parent.qrefresh(null);
    }


    /**
     * As addarticle, for the form built by post_.
     */
    public void addpost(final ArrayList<String> args) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("act", "addpost");
            data.put("cat", args.get(0));

            data.putAll(UtilitiesClass.dataForForm("post_addarticle"));

            xActionManager.getInstance().postXActionWithData(data, this, DataSource.APSHudType.kAPSHudTypeNone);

        closeModal(null);
        parent.qrefresh(null);
    }


    /**
     * Landscape uses "lbi" and falls back to "bi"; portrait uses only "bi". Null when neither is
     * set.
     */
    public String backgroundImage()
    {
        String res = null;

        if (GlobalSettings.currentOrientationIsLandscape)
        {
            if (lbi != null)
                res = lbi;
            else if (bi != null)
                res = bi;
        }
        else
        {
            if (bi != null)
                res = bi;
        }

        return res;
    }


    /**
     * Empties each named folder under the app's external files directory. Names that resolve
     * outside it, such as "../x", are skipped. Only the folder's direct entries are deleted, and
     * File.delete() fails on sub-folders that still hold files.
     */
    public void rfiles_(ArrayList<String> args) {

        boolean mounted = UtilitiesClass.getExternalStorageIfAvailable();

        if (!mounted) {
            alert_(new ArrayList<String>(Arrays.asList("Couldn't mount your external storage!")));
        } else {
            for (int i = 0; i < args.size(); i++) {

                File base = parentActivity.getExternalFilesDir(null);
                String str = base.getAbsolutePath() + "/" + args.get(i);
                File f = new File(str);
                if (!isInsideFolder(base, f)) {
                    DebugClass.Log("Folder outside of the external files directory: " + args.get(i));
                    continue;
                }
                // A missing folder, or a file of that name, has nothing to delete.
                if (!f.isDirectory()) {
                    continue;
                }
                // Construction of a new Array List with the Files in the folder

                    ArrayList<String> files = new ArrayList<String>(Arrays.asList(f.list()));
                    // Deleting the folder contents
                    for (int k = 0; k < files.size(); k++)
                        {
                            File file = new File(f, files.get(k));
                            file.delete();
                        }
            }
        }
    }


    /**
     * True when target is base itself or lies below it after canonical resolution, so "" or "."
     * names the base folder.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Arguments come in groups of four: URL, title, thumbnail (empty for none), folder. Two
     * optional trailing arguments name an action and its parameters, to run once all downloads
     * finish. For example, six arguments are one file plus an action; any other count is logged.
     */
    public void getfiles_(final ArrayList<String> args)
    {
                //Initializing the filedownloader and calling the download method.
                if ((args.size() % 4 == 0) || ((args.size() - 2) % 4 == 0)) {

                    pendingAction = null;

                    int totalnr;
                    if ((args.size() - 2) % 4 == 0) {

                        // The last two arguments are an action to run once the downloads finish.
                        totalnr = (args.size() - 2) / 4;
                        pendingAction = new Action();
                            // "_" in the action becomes ":", and "__" in the parameters becomes
                            // "::".
                            pendingAction.action = args.get(args.size() - 2).replace("_", ":");
                            pendingAction.params = args.get(args.size() - 1).replace("__", "::");

                    } else {
                        totalnr = args.size() / 4;
                    }

                    ArrayList<MultiFileDataSource.FileRequest> resources = new ArrayList<MultiFileDataSource.FileRequest>();

                    for (int i = 0; i < totalnr; i++) {
                        DebugClass.Log("File to retrieve: " + args.get(i * 4));

                        MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();

                        request.url = args.get(i * 4);
                        request.title = args.get((i * 4) + 1);
                        request.thumb = (args.get((i * 4) + 2).length() > 0) ? args.get((i * 4) + 2) : null;
                        request.folder = args.get((i * 4) + 3);

                        resources.add(request);
                    }

                    // The data source calls back the method named "resourcesDownloaded" when it is
                    // done.
                    MultiFileDataSource fileDataSource = new MultiFileDataSource(GenericViewController.this, "resourcesDownloaded");
                    fileDataSource.downloadResources(resources);
                } else {
                    DebugClass.Log("Invalid number of arguments!");
                }
    }


    /**
     * Runs the action saved by getfiles_ once.
     */
    public void resourcesDownloaded()
    {
        if (pendingAction != null) {
            new ActionManager().performAction(pendingAction, this);
            pendingAction = null;
        }
    }


    /**
     * A URL is downloaded into "temp" as "doc-" plus a timestamp and the extension from the second
     * argument, and then opened by presentDocumentPreviewWithUrl. Anything that does not parse as
     * a URL is opened as a local path if the file exists.
     */
    public void vdoc_t_(ArrayList<String> args) {

        URL url = null;
        try {
            url = new URL(args.get(0));
            if (url != null && url.getProtocol() != null && url.getHost() != null) {
                String fileName = "doc-" + (new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).format(new Date()));
                // The extension is optional; a file without one is still offered to a viewer.
                if (args.size() > 1) fileName += "." + args.get(1);

                MultiFileDataSource fileDataSource = new MultiFileDataSource(GenericViewController.this, "presentDocumentPreviewWithUrl");
                MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();
                request.url = args.get(0);
                request.title = fileName;
                request.folder = "temp";
                fileDataSource.downloadResources(new ArrayList<MultiFileDataSource.FileRequest>(Arrays.asList(request)));
            }
        } catch (Exception malformedUrlException) {
            // Not a valid URL: the argument is tried as a local file path below.
        }

        if (url == null) {

            File file = new File(args.get(0));
            if (file.exists()){
                presentDocumentPreviewWithUrl(args.get(0));
            }else{
                alert_(new ArrayList<String>(Arrays.asList("Document not found!")));
            }
        }

    }


    /**
     * ".mp4" files go to the video player; other files open in a chooser, with a MIME type only
     * when one is known for the extension.
     */
    public void presentDocumentPreviewWithUrl(final String filename){

        //Launch the generic android action VIEW, to display mime type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filename);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if(extension.equals("mp4")){
            pv_(new ArrayList<String>(Arrays.asList(filename)));
        }
        else
        {
            if(extension.equalsIgnoreCase("") || mimetype == null){
                // if there is no extension or there is no definite mimetype, still try to open the file
                intent.setData(Uri.fromFile(file));
            }else{
                intent.setDataAndType(Uri.fromFile(file), mimetype);
            }

            parentActivity.startActivity(Intent.createChooser(intent,localizedString("Choose an Application:")));
        }

    }


    @SuppressLint("ServiceCast")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void copy_(ArrayList<String> args) {
        // Uses the text clipboard before Honeycomb and ClipData after it; the text also serves as
        // the clip label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(args.get(0));
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(args.get(0), args.get(0));
            clipboard.setPrimaryClip(clip);
        }

        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(parentActivity, localizedString("Copied to clipboard"), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * "yes" hides the tab bar, toolbar and navigation bar, recording whether each was visible. Any
     * other value restores only the bars that were recorded, to their recorded state.
     */
    public void hideframe_(ArrayList<String> args){

        if(args.get(0).equals("yes")){

            if(GlobalSettings.tabBarView != null){
                tabBarVisible = GlobalSettings.tabBarView.isVisible() ? 1 : 0;
                GlobalSettings.tabBarView.setVisibility(GONE);
            }
            if(mMenu != null){
                toolbarVisible = mMenu.isVisible() ? 1 : 0;
                mMenu.setVisibility(false);
            }
            if(navigationBarLayout != null){
                navBarVisible = (navigationBarLayout.getVisibility() == View.VISIBLE) ? 1:0;
                navigationBarLayout.setVisibility(GONE);
            }

        }
        else
        {
            if(GlobalSettings.tabBarView != null){
                if(tabBarVisible != -1)GlobalSettings.tabBarView.setVisibility(tabBarVisible == 1? VISIBLE:GONE);
            }
            if(mMenu != null){
                if(toolbarVisible != -1)mMenu.setVisibility(toolbarVisible == 1);
            }
            if(navigationBarLayout != null){
                if(navBarVisible != -1)navigationBarLayout.setVisibility(navBarVisible == 1 ? VISIBLE:GONE);
            }
        }
    }


    /**
     * Passes the first argument to the notification manager's send().
     */
    public void send_(ArrayList<String> args){
        NotificationManager.getInstance().send(args.get(0));
    }


    /**
     * Arguments: title, start, end, description, location, extra text. Dates use "yyyy-MM-dd
     * HH:mm:ss" plus the timezone hours. A bad or missing start means now, and a bad or missing
     * end means one hour after the start. The extra text follows the description on a new line.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void addevent_(ArrayList<String> args) {

        if (args.size() == 0) DebugClass.Log("Call addevent with at least one parameter!");
        else {

            Calendar cal = Calendar.getInstance();

            String title = "", description = null, location = null;
            Long begin, end;

            if (args.get(0) != null) {
                title = args.get(0);
            }

            if (args.size() > 1 && args.get(1) != null) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.setTime(dateFormat.parse(args.get(1)));
                    localCalendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(UtilitiesClass.getTimezone()));

                    begin = localCalendar.getTimeInMillis();
                } catch (Exception e) {
                    begin = cal.getTimeInMillis();
                }
            } else {
                begin = cal.getTimeInMillis();
            }

            if (args.size() > 2 && args.get(2) != null) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.setTime(dateFormat.parse(args.get(2)));
                    localCalendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(UtilitiesClass.getTimezone()));

                    end = localCalendar.getTimeInMillis();
                } catch (Exception e) {
                    end = begin + 1000*60*60;
                }
            } else {
                end = begin + 1000*60*60;
            }
            if (args.size() > 3 && args.get(3) != null) {
                description = args.get(3);
            }
            if (args.size() > 4 && args.get(4) != null) {
                location = args.get(4);
            }
            if (args.size() > 5 && args.get(5) != null) {
                description += System.getProperty("line.separator") + args.get(5);
            }

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");

            intent.putExtra("title", title);
            intent.putExtra("beginTime", begin);
            intent.putExtra("endTime", end);
            if (description != null)
                intent.putExtra("description", description);
            if (location != null)
                intent.putExtra("eventLocation", location);

            // The calendar provider's insert screen is tried first, then the generic event editor.
            // Failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Intent intent2 = new Intent(Intent.ACTION_EDIT);
                    intent2.setData(CalendarContract.Events.CONTENT_URI);

                    intent2.putExtra("title", title);
                    intent2.putExtra("beginTime", begin);
                    intent2.putExtra("endTime", end);
                    if (description != null)
                        intent2.putExtra("description", description);
                    if (location != null)
                        intent2.putExtra("eventLocation", location);

                    parentActivity.startActivity(intent2);
                } catch (Exception e) {
                    try {
                        parentActivity.startActivity(intent);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    parentActivity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Only views inside a widget react. A draggable one moves with the finger inside its limits
     * and snaps on release; others just broadcast touch start and end with their avi. Touch start
     * broadcasts "touchEnablerWidget" with false, and the end with true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (widgetParent != null && drag) {

            RelativeLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();

            final int action = ev.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                    } catch(Exception e){};

                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    final int dx = (int) (x - mLastTouchX);
                    final int dy = (int) (y - mLastTouchY);

                    if(dragx){
                        // A move that would take the margin outside minx..maxx, converted to
                        // pixels, is undone, so the view stops at the limit.
                        params.leftMargin += dx;

                        if(params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx == -1?UtilitiesClass.getWidth():maxx))
                            params.leftMargin -= dx;
                    }
                    if(dragy){
                        params.topMargin += dy;

                        if(params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy == -1?UtilitiesClass.getHeight():maxy, scaleVertically))
                            params.topMargin -= dy;
                    }

                    this.setLayoutParams(params);

                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                    } catch(Exception e){};

                    // The widget's element for this view supplies the snap lists: "snapx"/"snapy",
                    // or "snaplx"/"snaply" in landscape.
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> wd = widgetParent.elements.get(widgetParent.indexOfView(this));

                    ArrayList<Integer> sx = getVarArrayInteger(wd, wd, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
                    if (sx != null) Collections.sort(sx);
                    ArrayList<Integer> sy = getVarArrayInteger(wd, wd, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
                    if (sy != null) Collections.sort(sy);

                    // The nearest snap point wins, and a single point is used directly. For
                    // example, points [0,100,200] and a position of 130 snap to 100. The result is
                    // written to the widget element and to x.
                    if (sx != null) {
                        if (sx.size() != 1) {
                            int tmp = sx.get(0);

                            x = UtilitiesClass.androidXToiPhone(params.leftMargin);

                            for (Integer i : sx) {
                                if (Math.abs(x - tmp) > Math.abs(i - x)) {
                                    tmp = i;
                                }
                            }
                            x = tmp;
                            wd.put("x", x);
                        } else {
                            x = sx.get(0);
                            wd.put("x", x);
                        }
                    }

                    if (sy != null) {
                        if (sy.size() != 1) {
                            int tmp = sy.get(0);

                            y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);

                            for (Integer i : sy) {
                                if (Math.abs(y - tmp) > Math.abs(i - y)) {
                                    tmp = i;
                                }
                            }
                            y = tmp;
                            wd.put("y", y);
                        } else {
                            y = sy.get(0);
                            wd.put("y", y);
                        }
                    }

                    // Snapping animates from the current margins to the snap point over snapd ms.
                    if (sx != null || sy != null) {
                        ResizeAnimation ra = new ResizeAnimation(this, params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));

                        ra.setDuration(snapd);
                        this.startAnimation(ra);
                    }

                    mLastTouchX = ev.getRawX();
                    mLastTouchY = ev.getRawY();

                    break;
            }
        }
        else if(widgetParent != null)
        {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }

            }
        }

        // The event is always consumed.
        return true;
    }


    /**
     * Inside a widget, sends the same touch start and end broadcasts before children get the
     * event; the default interception rule is kept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(widgetParent != null){
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }

            }
        }

        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Called from configureView() when elements come with the page, or from
     * setElementsAndContinue() when a local content source provides them.
     */
    public abstract void configureChild();


    /**
     * Called once, on the first configure. The result may be null, in which case no child is
     * placed and no ads are set up.
     */
    public abstract View initializeChild();


    /**
     * Copies an asset image to the editor's temporary file off the UI thread, with the HUD
     * showing, then opens the editor on that file. A missing asset shows an alert.
     */
    public class loadLocalImageForAviary extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            HudManager.getInstance().showHud();
        }

        @Override
        protected Void doInBackground(String... imgpath) {

            try {

                String imgdest = GlobalSettings.intFilesDir + "aviarytemp.tmp";

                InputStream in = parentActivity.getAssets().open(imgpath[0]);
                OutputStream out = new FileOutputStream(imgdest);
                //Dump the file
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                // write the output file
                out.flush();
                out.close();

                Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
                newIntent.setData(Uri.parse(imgdest));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");

                newIntent.putExtra("output", Uri.parse(GlobalSettings.intFilesDir + "aviarytemp.tmp"));
                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                newIntent.putExtra("output-quality", 100);
                newIntent.putExtra("effect-enable-fast-preview", true);

                parentActivity.startActivityForResult(newIntent, 5);

            } catch (IOException e) {
                GenericViewController.this.alert_(new ArrayList<String>(Arrays.asList("File " + imgpath[0] + " not found!"))) ;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            HudManager.getInstance().hideHud();
        }
    }
}
