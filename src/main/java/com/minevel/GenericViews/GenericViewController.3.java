package com.minevel.GenericViews;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.minevel.AdManager.AdManager;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LCSFavorites;
import com.minevel.LocalContentSources.LocalContentSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Base view for a configured screen. It builds the background, navigation bar, toolbar, ads and
 * child content from the "configs" map, which must be set before configureView runs.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate ,CustomMenu.OnMenuItemSelectedListener {

    public boolean allowBack = true;
    public String avi;

    public HashMap<String, Object> configs = null;

    ArrayList<HashMap<String, Object>> buttons;
    public HashMap<ImageView, ImageManager.ImageRequest> imgsToLoad;

    public int width;
    public int height;

    public boolean firstRun = true;

    boolean shouldLoadElements = false;

    public WidgetViewController widgetParent = null;
    public ArrayList<HashMap<String, Object>> elements;

    VideoView vv;
    Uri uri;

    ArrayList<HashMap<String, Object>> actions;
    ArrayList<HashMap<String, Object>> elementTemplate;

    LocalContentSource cs;

    boolean ignoreNavigationConfigs = false;

    float currentAlpha = 1f;

    private String currentbi;
    private String bi;
    private String lbi;
    View childView;

    RelativeLayout navigationBarLayout;
    ImageView navigationBarLogo;
    TextViewCustomFont navigationBarTitle;
    LinearLayout leftNavigation;
    LinearLayout rightNavigation;
    RelativeLayout centerNavigation;
    LinearLayout centerInCenterNavigation;

    ArrayList<HashMap<String, Object>> toolBarButtons = null;
    ArrayList<HashMap<String, Object>> navBarButtons = null;

    public boolean isModal = false;

    public CustomMenu mMenu = null;
    boolean menuBarChild = false;

    public AdManager adManager = null;

    public boolean imageShowActivity;
    public boolean imageFadeIn;
    public boolean imageAsync;
    public String imageContentMode;

    public boolean portraitAllowed = GlobalSettings.portraitAllowed;
    public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;

    public String navz = "";
    public MainActivity parentActivity;

    public boolean isSplitMaster = false;

    /**
     * Builds the view from configs. The first call does the one-time setup guarded by firstRun.
     * Later calls redo only the steps outside those guards: modal and split buttons, tags,
     * orientation, background colour, image flags, child or element loading, and refreshElements.
     */
    public void configureView() {

        if (firstRun) {
            configureStarted();

            if (avi == null) {
                if (configs.get("avi") != null) {
                    avi = configs.get("avi").toString();
                }
                else {
                    // With no "avi" supplied, the current time in milliseconds becomes the id. It
                    // is written back into configs so later reads see the same value.
                    avi = new StringBuilder(String.valueOf(System.currentTimeMillis())).toString();
                    configs.put("avi", avi);
                }
            }

            GlobalSettings.activeViews.put(avi, this);

            // Actions queued for this view run once, since they are removed from the queue.
            // Actions keyed by avi take precedence; the navz queue is used only when none exist
            // for avi.
            if (GlobalSettings.queuedActions.get(avi) != null) {
                new ActionManager().performActions(GlobalSettings.queuedActions.remove(avi), this);
            }
            else if (GlobalSettings.queuedActions.get(navz) != null) {
                new ActionManager().performActions(GlobalSettings.queuedActions.remove(navz), this);
            }

            // Back navigation stays allowed only when "allowback" is exactly "yes"; any other
            // value disables it.
            allowBack = getVarValueString(configs, configs, "allowback", "yes").equals("yes");
        }

        // Unlike the block above, this runs on every call to configureView, not only the first
        // one.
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

        // The back button is added only if no button already sits at "ln". A modal close button
        // added just above therefore wins. The button targets widgetParent's avi, so widgetParent
        // must be set here.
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

        processTags();

        // Orientation is decided only by top-level views, not widget children, and not while
        // startApp is set.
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

            // When both orientations are disallowed, portrait is forced so the view can still be
            // shown.
            if (!landscapeAllowed && !portraitAllowed) {
                portraitAllowed = true;
            }

            // Codes passed to setOrientation: 0 when both orientations are allowed, 1 for
            // landscape only, 2 for portrait only.
            if (portraitAllowed && landscapeAllowed) {
                UtilitiesClass.setOrientation(parentActivity, 0);

                // When both orientations are allowed, the landscape flag follows the current
                // screen shape.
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

        // This is a global value, so it is overwritten on every configure of any view.
        GlobalSettings.urlSuffix = ImageUtilities.hasRetina() ? "@2x" : (GlobalSettings.deviceIsTablet ? "@ipad" : "");

        // Background colour precedence: "bc" first, then "clear", then white for top-level views
        // and transparent for widget children.
        if (configs.get("bc") != null) {
            this.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));
        }
        else if (getVarValueString(configs, configs, "clear", "no").equals("yes")) {
            this.setBackgroundColor(0);
        }
        else {
            if (widgetParent == null) {
                this.setBackgroundColor(0xFFFFFFFF);
            }
            else {
                this.setBackgroundColor(0);
            }
        }

        // bi and lbi are assigned before backgroundImage() is called, which computes currentbi.
        bi = getVarValueString(configs, configs, "bi", null);
        lbi = getVarValueString(configs, configs, "lbi", null);
        currentbi = backgroundImage();

        addScripts();

        if (firstRun) {
            childView = initializeChild();

            if (childView != null) {
                childView.setId(R.id.childView);
            }

            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    ActionManager newAction = new ActionManager();
                    newAction.performAction(newAction.actionFromDictionary(actions.get(i)), this);
                }
            }

            // A background video takes precedence over a background image. The view itself is made
            // transparent so the video shows through.
            if (configs.get("bv") != null) {
                this.setBackgroundColor(0);
                final FrameLayout cover = new FrameLayout(parentActivity);
                RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                cover.setLayoutParams(coverParams);
                cover.setBackgroundColor(UtilitiesClass.getColorFromString(configs.get("bc").toString()));

                vv = new VideoView(parentActivity);
                if (configs.get("bv").toString().startsWith("http")) {
                    uri = Uri.parse(configs.get("bv").toString());
                    vv.setVideoURI(uri);
                }
                else {
                    String videofile = GlobalSettings.intFilesDir + configs.get("bv");
                    File file = new File(videofile);

                    // The "bv" value is appended to the internal files folder, so a value holding
                    // ".." could point anywhere. Nothing is copied or played unless the resolved
                    // path stays inside that folder.
                    if (!isInsideFolder(file, String.valueOf(GlobalSettings.intFilesDir))) {
                        DebugClass.Log("ERROR: Video path is outside the files folder");
                        Toast.makeText(parentActivity, "Video not found", Toast.LENGTH_SHORT).show();
                    }
                    else if (!file.exists()) {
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

                            // read returns -1 at end of stream, so the loop copies at most 1024
                            // bytes per pass until the asset is exhausted.
                            while ((length = myInput.read(buffer)) > 0) {
                                myOutput.write(buffer, 0, length);
                            }

                            myOutput.flush();
                            myOutput.close();
                            myInput.close();

                            // Makes the copied file readable by every user, not only the owning
                            // app.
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

                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The rule names the title bar by id. RelativeLayout resolves sibling ids at
                // layout time, so the title bar can be added later in this method. If it is never
                // added, the rule has no effect.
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
                // painted with the "bc" colour.
                vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        removeView(cover);
                    }
                });

                // Loops the background video by rewinding to the start and playing again on every
                // completion.
                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.seekTo(0);
                        mp.start();
                    }
                });

                // The cover is added after the video, so it sits above it in drawing order.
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

                imgreq.contentMode = getVarValueString(configs, configs,"bim","afl");

                // imgsToLoad must already be non-null here, because the request is recorded by its
                // image view before loading starts.
                imgsToLoad.put(imgreq.imageView, imgreq);

                ImageManager.getInstance().getImage(imgreq);

                addView(imageView);
            }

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

            // Buttons are split by "p". "ln", "tn" and "rn" go to the navigation bar, "t" goes to
            // the toolbar, and any other position is dropped. Every button is marked enabled.
            navBarButtons = new ArrayList<HashMap<String, Object>>();

            if (buttons != null && buttons.size() > 0) {
                toolBarButtons = new ArrayList<HashMap<String, Object>>();

                for (int i = 0; i < buttons.size(); i++) {
                    HashMap<String, Object> tempButton = buttons.get(i);
                    tempButton.put("enabled", "true");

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
                    // The toolbar tint falls back to the navigation bar colour "nbt", then to
                    // "6e85a2".
                    mMenu = new CustomMenu(parentActivity, this, parentActivity.getLayoutInflater(), getVarValueString(configs, configs, "tli", null), UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "tlt", getVarValueString(configs, configs, "nbt", "6e85a2"))), getVarValueString(configs, configs, "tbv", "yes").equals("yes") && GlobalSettings.tabBarView != null);

                    loadMenuItems();
                    int tempWidth = UtilitiesClass.getWidth();

                    if (widgetParent != null) {
                        tempWidth = UtilitiesClass.iPhoneXToAndroid(width);
                    }

                    mMenu.fitItems(tempWidth);

                    addView(mMenu.getToolbar());

                    // The toolbar is always built and its items loaded, but it stays hidden unless
                    // "tlv" is "yes".
                    if (getVarValueString(configs, configs, "tlv", "no").equals("no")) {
                        mMenu.setVisibility(false);
                    }

                }
            }

            if (getVarValueString(configs, configs, "nbv", "yes").equals("yes") && !menuBarChild && ignoreNavigationConfigs == false) {
                navigationBarLayout = new RelativeLayout(parentActivity);
                navigationBarLayout.setId(R.id.myTitleBarLayout);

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
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getVarValueIntegerRatio(configs, configs, "nblw", -1), android.view.ViewGroup.LayoutParams.MATCH_PARENT);

                        // "nbla" takes precedence over "nblx". With "r", the left margin is the
                        // screen width minus the logo width. For example, 1080 and 200 give 880,
                        // and "c" gives (1080 - 200) / 2 = 440.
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

                viewRotated();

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
                // Buttons are placed before the check below, which removes the inner centre layout
                // only when no button was put into it.
                addNavigationbarButtons();

                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
                    String trans = getVarValueString(configs, configs, "nbt", "6e85a2");

                    // For a translucent bar, the colour is cut to its first six hex digits and
                    // "cc" is appended. For example, "6e85a2ff" becomes "6e85a2cc", and "6e85a2"
                    // becomes "6e85a2cc".
                    if (trans.length() > 6) {
                        trans = trans.substring(0, 6);
                    }

                    trans = trans + "cc";

                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(trans));
                }
                else {
                    navigationBarLayout.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));
                }

                if (centerInCenterNavigation.getChildCount() == 0) {
                    // There's no view for the center in the center navigation bar. Dispose of this view
                    centerNavigation.removeView(centerInCenterNavigation);

                    // A text title is shown only when the centre holds no buttons and no logo is
                    // configured.
                    if (configs.get("nbl") == null) {
                        navigationBarTitle = new TextViewCustomFont(parentActivity);
                        navigationBarTitle.setId(R.id.navigationBarTitle);

                        navigationBarTitle.setCustomText(getVarValueLocalizedString(configs, configs, "title", ""));

                        navigationBarTitle.setSingleLine();
                        navigationBarTitle.setEllipsize(TextUtils.TruncateAt.END);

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

        // When elements come from a local content source and none matches "lcst", the method
        // returns here. Ads, child placement, refreshElements and the reset of firstRun are all
        // skipped.
        if (!shouldLoadElements) {
            configureChild();
        }
        else {
            cs = UtilitiesClass.getLocalCSOfType(getString(configs, "lcst"));

            if (cs == null) {
                return;
            }
            // Register for favorite notifications
            if (cs instanceof LCSFavorites) {
                registerForFavoritesChangedNotifications();
            }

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

            // Ads need "ad" set to "yes", a network other than empty or "none", and a non-empty
            // global key. They also need either no "dropads" bundle or test mode.
            if (getVarValueString(configs, configs, "ad", "no").equals("yes") && !adNetworkPad.equals("") && !adNetworkPad.equals("none") && !GlobalSettings.adk.equals("") && (!SecuredStorage.bundleExists("dropads") || GlobalSettings.testMode)) {
                adManager = new AdManager(parentActivity, this, adNetworkPad, getVarValueString(configs, configs, "adk", GlobalSettings.adk), getVarValueString(configs, configs, "adspace", GlobalSettings.adspace), getVarValueString(configs, configs, "adp", "bottom"), getVarValueInteger(configs, configs, "ads", 1), getVarValueInteger(configs, configs, "adr", 30), getVarValueString(configs, configs, "tlv", "no").equals("yes") , GlobalSettings.tabBarView != null && widgetParent == null && getVarValueString(configs, configs, "tbv", "yes").equals("yes"));
            }

            if (!(childView instanceof WebView)) {
                childView.setBackgroundColor(0);
            }

            // With a translucent bar, the child fills the whole view behind the bars. The bars are
            // then brought back to the front so they stay drawn on top.
            if (firstRun && !shouldLoadElements) {
                if (getVarValueString(configs, configs, "nbtl", "no").equals("yes")) {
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

                    // Top edge of the child: a top ad takes precedence over the title bar. Bottom
                    // edge: a bottom ad takes precedence over the toolbar, which takes precedence
                    // over the tab bar.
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

                if (getVarValueString(configs, configs, "oa", null) != null) {
                    // A zero-length animation with fillAfter applies the "oa" alpha at once and
                    // keeps it. A value that is not a number makes Float.valueOf throw.
                    currentAlpha = Float.valueOf(getString(configs, "oa"));
                    AlphaAnimation aa = new AlphaAnimation(0f, currentAlpha);

                    aa.setDuration(0);
                    aa.setFillAfter(true);

                    childView.startAnimation(aa);
                }
            }
        }

        refreshElements();

        if (GlobalSettings.startApp) {
            parentActivity.hideSplashScreen();
        }

        // Cleared only after the first full pass, so the guarded setup runs once per view.
        firstRun = false;

        trackAnalytics();

        // A split master selects its first row, "0", on every configure.
        if (isSplitMaster) {
            select_(new ArrayList<String>(Arrays.asList("0")));
        }
    }

    /**
     * Tells whether a file lies under a folder, comparing canonical paths so that ".." segments
     * and symbolic links are resolved first. A separator is appended to the base so a sibling such
     * as "/data/files2/a.mp4" is not taken as inside "/data/files". If either path cannot be
     * resolved, the file counts as outside.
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

}
