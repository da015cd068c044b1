package com.minevel.GenericViews;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base for screens built as a RelativeLayout. It builds the navigation bar buttons from
 * configuration maps and routes their taps through ActionManager, passing itself as the
 * controller.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public int width;
    public int height;
    public HashMap<String, Object> configs = null;

    /**
     * Each map describes one button. This class writes "buttonID" and "toggled" back into these
     * maps. Each map is also set as the button's R.id.listItem tag, so the touch handlers read and
     * update the same object.
     */
    ArrayList<HashMap<String, Object>> navBarButtons = null;
    RelativeLayout navigationBarLayout;
    LinearLayout leftNavigation;
    LinearLayout centerInCenterNavigation;
    LinearLayout rightNavigation;
    public MainActivity parentActivity;

    public void addNavigationbarButtons() {
        // Buttons are appended in list order, so the order within each container matches the list.
        // navBarButtons and the three containers must be set before this call.
        for (int i = 0; i < navBarButtons.size(); ++i) {
            final HashMap<String, Object> tempButton = navBarButtons.get(i);
            RelativeLayout buttonLayout = null;

            // Entries without "p", or with "p" equal to "t", are skipped. An entry with neither
            // "i" nor "t" creates no layout and is skipped by the placement step.
            if (tempButton.get("p") != null) {
                if (!tempButton.get("p").toString().equals("t")) {
                    // "i" is the image URL. If both "i" and "t" are present, the image path is
                    // taken and no text view is added.
                    if (tempButton.get("i") != null) { //Add an image
                        buttonLayout = new RelativeLayout(parentActivity);

                        final ImageView button = new ImageView(parentActivity);
                        // The fixed ids icon and text1 are how the toggle handlers find the child
                        // view to swap.
                        button.setId(android.R.id.icon);
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                        button.setLayoutParams(param);
                        // Minimum size comes from "h" and "w", and is 0 when absent. The image
                        // request below uses -1 for absent values instead.
                        button.setMinimumHeight(getVarValueIntegerRatio(tempButton, tempButton, "h", 0));
                        button.setMinimumWidth(getVarValueIntegerRatio(tempButton, tempButton, "w", 0));

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.url = tempButton.get("i").toString();
                        imgreq.imageView = button;
                        imgreq.screenRatio = true;
                        imgreq.width = getVarValueIntegerRatio(tempButton, tempButton, "w", -1);
                        imgreq.height = getVarValueIntegerRatio(tempButton, tempButton, "h", -1);
                        // The content mode defaults to "c". It is applied in the callback because
                        // the bitmap's size is known only then.
                        imgreq.contentMode = getVarValueString(tempButton, tempButton, "icm", "c");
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

                        // The three styles follow. A "groupedType" segment has press feedback and
                        // "mom"/"sel" handling. "br" equal to "yes" gives a rounded toggle button
                        // with press feedback. Anything else gives a plain toggle button.
                        if (tempButton.get("groupedType") != null) {
                            final String groupedType = getString(tempButton, "groupedType");

                            final String mom = (String) tempButton.get("mom");

                            final int buttonColor;
                            final int alternateButtonColor;
                            int tempButtonColor;
                            // A per-button "tc" colour takes precedence. Otherwise the config key
                            // "nbt" is used, and "6e85a2" applies when the config lacks it.
                            if (tempButton.get("tc") != null)
                                tempButtonColor = UtilitiesClass.getColorFromString(tempButton.get("tc").toString());
                            else
                                tempButtonColor = UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2"));
                            int tempAlternateButtonColor = UtilitiesClass.ContrastBrightnessColor(tempButtonColor);
                            // CompareBrightnessColor decides which of the chosen colour and its
                            // contrast partner becomes buttonColor. The resting gradient runs
                            // buttonColor (top) to alternateButtonColor (bottom). Pressed and
                            // selected states swap the two.
                            if (UtilitiesClass.CompareBrightnessColor(tempButtonColor, tempAlternateButtonColor)) {
                                buttonColor = tempButtonColor;
                                alternateButtonColor = tempAlternateButtonColor;
                            } else {
                                alternateButtonColor = tempButtonColor;
                                buttonColor = tempAlternateButtonColor;
                            }

                            GradientDrawable background;
                            // If "sel" is "yes", the button starts with the swapped gradient, the
                            // same one shown while pressed. A missing "sel" counts as "no".
                            if (getVarValueString(tempButton, tempButton, "sel", "no").equals("yes"))
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{alternateButtonColor, buttonColor});
                            else
                                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{buttonColor, alternateButtonColor});
                            // Corner radii are four x/y pairs: top-left, top-right, bottom-right,
                            // bottom-left. "single" rounds all four, "first" rounds the left
                            // corners, and "last" rounds the right corners. Any other groupedType
                            // leaves square corners. The press and release handlers repeat this
                            // mapping, so a change here must be made there too.
                            if (groupedType.equals("single"))
                                background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                            else if (groupedType.equals("first"))
                                background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                            else if (groupedType.equals("last"))
                                background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                            // 2 px opaque black border. The redrawn pressed and released
                            // backgrounds use the same stroke so the outline does not change on
                            // touch.
                            background.setStroke(2, 0xFF000000);
                            buttonLayout.setPadding(10, 0, 10, 0);
                            buttonLayout.setBackgroundDrawable(background);

                            // buttonLayout is reassigned on every loop pass and is not final. This
                            // final copy is what the anonymous listener captures.
                            final RelativeLayout butLayTemp = buttonLayout;
                            buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Every button map must hold "enabled" as a String,
                                            // because it is cast and compared on each press. Any
                                            // value other than "true" makes the press do nothing.
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                        new int[]{alternateButtonColor, buttonColor});
                                                if (groupedType.equals("single"))
                                                    background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                else if (groupedType.equals("first"))
                                                    background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                else if (groupedType.equals("last"))
                                                    background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                background.setStroke(2, 0xFF000000);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                // If "mom" is absent or "yes", the unpressed
                                                // gradient is restored on release. Any other "mom"
                                                // value leaves the pressed gradient in place after
                                                // the finger lifts.
                                                if (mom == null || mom.equals("yes")) {
                                                    GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                                            new int[]{buttonColor, alternateButtonColor});
                                                    if (groupedType.equals("single"))
                                                        background.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
                                                    else if (groupedType.equals("first"))
                                                        background.setCornerRadii(new float[]{5, 5, 0, 0, 0, 0, 5, 5});
                                                    else if (groupedType.equals("last"))
                                                        background.setCornerRadii(new float[]{0, 0, 5, 5, 5, 5, 0, 0});
                                                    background.setStroke(2, 0xFF000000);
                                                    butLayTemp.setBackgroundDrawable(background);
                                                }

                                                // The action runs when "mom" is absent, or when
                                                // "sel" is "no" (its default). With "mom" set and
                                                // "sel" equal to "yes", a release changes only the
                                                // look.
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
                            // The colour selection here mirrors the grouped style. This style has
                            // all corners rounded and 5 px vertical padding, which the placement
                            // step later overwrites.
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
                            background.setStroke(2, 0xFF000000);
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
                                                background.setStroke(2, 0xFF000000);
                                                butLayTemp.setBackgroundDrawable(background);
                                            }
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (((String) tempButton.get("enabled")).equals("true")) {
                                                // Toggle state machine. A missing "toggled" counts
                                                // as "false". From "false": if "a" is present, the
                                                // image switches to "ai", the text switches to "t",
                                                // and the state becomes "true"; without "a" it stays
                                                // "false". From "true": if "aa" is present, the
                                                // image goes back to "i", the text becomes "at", and
                                                // the state becomes "false"; without "aa" it stays
                                                // "true".
                                                if (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false")) {
                                                    if (tempButton.get("a") != null) {
                                                        // The image branch adds only the icon view, so the
                                                        // text1 lookup finds nothing and only the image
                                                        // swaps. The text branches add only text1 and never
                                                        // touch an image.
                                                        if (butLayTemp.findViewById(android.R.id.icon) != null) {
                                                            if (tempButton.get("ai") != null) {
                                                                // Loads the "ai" image into the existing icon view
                                                                // when toggling on. The toggle-off path reloads "i".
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
                                                background.setStroke(2, 0xFF000000);
                                                butLayTemp.setBackgroundDrawable(background);

                                                ActionManager newAction = new ActionManager();
                                                // Dispatch reads the state just written. "true" runs
                                                // the primary action from the tagged map. Anything
                                                // else runs the alternative action built with prefix
                                                // "a". For example, the first tap on a button with
                                                // "a" runs the primary action. A second tap runs the
                                                // alternative only if "aa" is present; otherwise the
                                                // primary runs again. A button without "a" always
                                                // runs the alternative.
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
                            // A plain button has no background and no press feedback. Only
                            // ACTION_UP is handled, and the handler still returns true so UP is
                            // delivered.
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

                        // Centred wrap-content params. These are replaced by the placement params
                        // once "p" picks a container.
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.CENTER_IN_PARENT);
                        buttonLayout.setLayoutParams(param);

                        TextViewCustomFont button = new TextViewCustomFont(parentActivity);
                        button.setId(android.R.id.text1);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        button.setLayoutParams(params);
                        button.setPadding(5, 5, 5, 5);
                        // The label is localized and falls back to "" when missing, although this
                        // branch is only reached when "t" is present.
                        button.setCustomText(getVarValueLocalizedString(tempButton, tempButton, "t", ""));
                        // Labels are always 14sp white. "tc" affects only the background gradient,
                        // not the text.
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
                            background.setStroke(2, 0xFF000000);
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
                                                background.setStroke(2, 0xFF000000);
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
                                                    background.setStroke(2, 0xFF000000);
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
                            // Same colour selection as the grouped text button. The toggle handler
                            // below swaps only the text between "t" and "at".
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
                            background.setStroke(2, 0xFF000000);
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
                                                background.setStroke(2, 0xFF000000);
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
                                                background.setStroke(2, 0xFF000000);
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
                            // A plain text button with the same toggle rules as the plain image
                            // button, minus the image swap.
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

                    if (buttonLayout != null) {
                        // "p" picks the container: "ln" goes to leftNavigation, "tn" to
                        // centerInCenterNavigation, "rn" to rightNavigation. Any other value
                        // builds the layout and listener but never adds it to the bar.
                        if (tempButton.get("p").toString().equals("ln")) {
                            // The height is 80% of the bar, e.g. 50 px gives 40. The image
                            // callback uses the same 0.8 factor to compute width, so change both
                            // together.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (navigationBarLayout.getLayoutParams().height * 0.8));
                            // A new id is generated every time this runs and overwrites any
                            // earlier "buttonID" in the map. It is used both as the view id and as
                            // the untagged view tag (boxed Integer). The R.id.listItem tag holds
                            // the map itself.
                            tempButton.put("buttonID", UtilitiesClass.generateResourceID());
                            buttonLayout.setTag(R.id.listItem, tempButton);
                            buttonLayout.setTag(getInteger(tempButton, "buttonID"));
                            // setPadding replaces the padding set by the styled branches
                            // (10,0,10,0 or 10,5,10,5). Placed buttons therefore always end up
                            // with 5 px left and right and no vertical padding.
                            buttonLayout.setPadding(5, 0, 5, 0);
                            buttonLayout.setId(getInteger(tempButton, "buttonID"));
                            // The "pd" margin applies only to image buttons, on both left and
                            // right, as a plain integer without the ratio conversion used for "w"
                            // and "h".
                            if (tempButton.get("i") != null)
                                params.setMargins(getVarValueInteger(tempButton, tempButton, "pd", 0), 0, getVarValueInteger(tempButton, tempButton, "pd", 0), 0);
                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                            buttonLayout.setLayoutParams(params);
                            leftNavigation.addView(buttonLayout);
                        } else if (tempButton.get("p").toString().equals("tn")) {
                            // Same placement as the left container; only the target container
                            // differs.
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
                            // Same placement again, for the right container.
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

        // The equalizer button is added only while the media controller is Loading or Playing.
        // This state is read once, when the buttons are built.
        if (GlobalSettings.mediaController != null && (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing)) {
            if (navigationBarLayout != null) {
                HashMap<String, Object> tempButton = new HashMap<String, Object>();
                // A synthetic button map. Tapping it passes "a"="tmp" to actionFromDictionary. It
                // has no "enabled" key, and its click listener does not read one.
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
                // Posting defers start() to a later pass of the UI thread's queue, after the view
                // has been added to the hierarchy. Starting an AnimationDrawable before the view
                // is attached may leave it on its first frame.
                eqw.post(new Runnable(){
                    public void run() {
                        anim.start();
                    }
                });

                eqw.setId(android.R.id.icon);
                // The icon is a square at 60% of the bar height, e.g. a 50 px bar gives 30x30,
                // centred in its wrap-content layout.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (navigationBarLayout.getLayoutParams().height * 0.6), (int) (navigationBarLayout.getLayoutParams().height * 0.6));
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                eqw.setLayoutParams(param);
                eqw.setPadding(5,5,5,5);
                buttonLayout.addView(eqw);

                buttonLayout.setTag(R.id.listItem, tempButton);
                // The same map is stored under R.id.listItem and as the plain tag. The click
                // handler reads the R.id.listItem one.
                buttonLayout.setTag(tempButton);
                buttonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionManager newAction = new ActionManager();
                        newAction.performAction(newAction.actionFromDictionary((HashMap<String, Object>) v.getTag(R.id.listItem)), GenericViewController.this);
                    }
                });
                // Added after the configured "rn" buttons, so it follows them in rightNavigation.
                rightNavigation.addView(buttonLayout);
                View divider = new View(parentActivity);
                // The divider is getIntegerRatio(5) wide and full height. It is added after the
                // equalizer, so it follows it in the container.
                divider.setLayoutParams(new RelativeLayout.LayoutParams(getIntegerRatio(5), ViewGroup.LayoutParams.MATCH_PARENT));
                rightNavigation.addView(divider);
            }
        }
    }
}
