package com.minevel.GenericViews;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.CustomMenuItem;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base layout for config-driven screens. It owns the navigation bar, the toolbar menu, the
 * background image and the reaction to orientation changes. All per-screen settings are read from
 * configs and the per-button maps.
 */
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {
	//Render specific variables
	public HashMap<String, Object> configs = null;
	public MainActivity parentActivity;
	
	public GenericViewController parent;
	public WidgetViewController widgetParent = null;
	public int width, height;
	
	//Background image
	private String bi;
	private String currentbi;
	public HashMap<ImageView, ImageManager.ImageRequest> imgsToLoad;
	
	//Left, center and right aligned buttons
	LinearLayout centerInCenterNavigation;
	LinearLayout leftNavigation;
	LinearLayout rightNavigation;
	ArrayList<HashMap<String, Object>> buttons;
	
	VideoView vv;
	
	public Action genericAction;
	
	//Child
	View childView;
	
	ArrayList<HashMap<String, Object>> toolBarButtons = null;
	ArrayList<HashMap<String, Object>> navBarButtons = null;
	
	//Navigation bar and toolbar menu
	RelativeLayout navigationBarLayout;
	ImageView navigationBarImage;
	public CustomMenu mMenu = null;
	ArrayList<CustomMenuItem> toolBarMenuItems = null;
	
	public void viewRotated()
	{
		int tempOrigH;
		if (GlobalSettings.currentOrientationIsLandscape && !GlobalSettings.deviceIsTablet)
		{
			// Bar height is 38dp only for phones in landscape and 44dp otherwise; at a density of
			// 2.0 that is 76 or 88 px. The image request below picks 38 or 44 from orientation
			// alone, so tablets in landscape use 38 there.
			tempOrigH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38.0F, parentActivity.getResources().getDisplayMetrics());
		}
		else
		{
			tempOrigH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, parentActivity.getResources().getDisplayMetrics());
		}
		
		//Navigation bar size adjustment
		navigationBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tempOrigH));
		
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
				
				if (navigationBarImage != null) 
				{
					// The old image is removed and its drawable's callback cleared before a new
					// one is built, so the drawable no longer holds a reference back to the
					// discarded view.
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
				
				// The key for the current orientation is tried first ("l" suffix in landscape,
				// none in portrait). The other orientation's key is passed as the default, and
				// null is used if neither exists.
				imgreq.url = getVarValueString(configs, configs, "nbi"+prefix, getVarValueString(configs, configs, "nbi"+alternativePrefix, null));
				
				imgreq.activity = false;
				imgreq.fadein = false;
				imgreq.backgroundLayout = navigationBarLayout;
				imgreq.imageView = navigationBarImage;
				
				// A nonzero cap value from the same preferred-then-alternate lookup switches to
				// cap stretching with topCap 0. Zero or absent uses content mode "stf" instead.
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
				// Alpha 190 of 255 leaves the bar image about 75% opaque.
				if(getVarValueString(configs, configs, "nbtl", "no").equals("yes"))
					navigationBarImage.setAlpha(190);
				// Index 0 keeps the image behind buttons already in the bar, and bringToFront
				// keeps the bar above its siblings.
				navigationBarLayout.addView(navigationBarImage, 0);
				navigationBarLayout.bringToFront();
			}
		});
	}
	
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
			// Ids start at 1, and MenuItemSelectedEvent subtracts 1 to find the matching
			// toolBarButtons entry. Both lists must keep the same order.
			cmi.setId(i+1);
			
			toolBarMenuItems.add(cmi);
		}
		
		mMenu.setMenuItems(toolBarMenuItems);
	}
	
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selection)
	{
		ActionManager newAction = new ActionManager();
		newAction.performAction(newAction.actionFromDictionary(toolBarButtons.get(selection.getId()-1)), this);
	}
	
	//Buttons functionality
	/**
	 * Description - 	Toggles the selected button's state between two, also changing its appearance and methods.
	 * Group Parameters(any place) - String - 0 , index of the button
	 * */
	public void toggleb_(ArrayList<String> args)
	{
		// A non-numeric first argument throws NumberFormatException from parseInt.
		if(Integer.parseInt(args.get(0)) > buttons.size()-1) DebugClass.Log("Invalid button index!");
		else
		{
			HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
			
			// Only ungrouped buttons that define an alternate image "ai" are toggled. Any other
			// button is left as is and no action runs.
			if(tempButton.get("groupedType")==null && tempButton.get("ai")!=null )
			{
				RelativeLayout butLayTemp = (RelativeLayout)navigationBarLayout.findViewById(getInteger(tempButton, "buttonID"));
				
				int tempButtonColor;
				int tempAlternateButtonColor;
				int buttonColor;
				int alternateButtonColor;
			
				// The state is kept as the string "true" or "false" under "toggled" in the button
				// map, and absent counts as untoggled. Toggling on shows "ai"/"at", and toggling
				// off restores "i"/"t".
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
				
				if(getVarValueString(tempButton, tempButton, "br", "no").equals("yes"))
				{
					if(tempButton.get("tc")!=null)
					{
						tempButtonColor=(UtilitiesClass.getColorFromString(tempButton.get("tc").toString()));
					}
					else
					{
						// Falls back to the screen's "nbt" colour, then to "6e85a2", when the
						// button has no "tc".
						tempButtonColor=(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "nbt", "6e85a2")));
					}
					
					tempAlternateButtonColor=(UtilitiesClass.ContrastBrightnessColor(tempButtonColor));
					
					// The comparison decides which of the base colour and its contrast colour
					// forms the top of the gradient.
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
					
					final GradientDrawable background2 = new GradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							new int []{buttonColor,alternateButtonColor});
					// Eight values are x/y radius pairs for the four corners, 5px each.
					background2.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
					background2.setStroke(2, Color.BLACK);
					butLayTemp.setBackgroundDrawable(background2);
				}
				
				ActionManager newAction = new ActionManager();
				// Runs after the flag flips. Becoming toggled runs the main action, and becoming
				// untoggled runs the "a"-prefixed alternative.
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
		if(Integer.parseInt(args.get(0)) > buttons.size()-1) DebugClass.Log("Invalid button index!");
		else
		{
			HashMap<String, Object> tempButton = buttons.get(Integer.parseInt(args.get(0)));
			
			// Toggles only when the current state differs from the request. "1" asks for toggled,
			// "0" for untoggled, and any other value does nothing. toggleb_ reads only the first
			// argument.
			if((getVarValueString(tempButton, tempButton, "toggled", "false").equals("true") && args.get(1).equals("0")) || (getVarValueString(tempButton, tempButton, "toggled", "false").equals("false") && args.get(1).equals("1"))) toggleb_(args);
		}
	}
	
	/*
	 * Disables a button
	 */
	public void addDisable(String buttonName)
	{
		// The toolbar is skipped until loadMenuItems has built toolBarMenuItems, which is indexed
		// in step with toolBarButtons.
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
				
				// Every button whose "a" matches is changed, not just the first.
				if(getVarValueString(tempButton, tempButton, "a", "").equals(buttonName))
				{
					RelativeLayout button;
					
					int buttonID = getInteger(tempButton, "buttonID");
					// The button is found by tag in the left, then center, then right container.
					// The right one is used when neither of the others holds it.
					if(leftNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)leftNavigation.findViewWithTag(buttonID);
					else if(centerInCenterNavigation.findViewWithTag(buttonID) != null) button = (RelativeLayout)centerInCenterNavigation.findViewWithTag(buttonID);
					else button = (RelativeLayout)rightNavigation.findViewWithTag(buttonID);
					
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
				
				// Every toolbar item gets addSwap, but only matching ones get the "t2"/"i2"
				// content.
				cmi.addSwap();
			}
		}
		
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
				
				if(button.findViewById(android.R.id.icon) != null && tempButton.get("i2") != null)
					ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i2").toString(), (ImageView)button.findViewById(android.R.id.icon), true));
				
				if(button.findViewById(android.R.id.text1) != null && tempButton.get("t2") != null)
					((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t2").toString()));
				
				tempButton.put("swapped", "true");
			}
		}
	}
	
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
				
				// Every toolbar item gets removeSwap, while only matching ones get their "t"/"i"
				// content back.
				cmi.removeSwap();
			}
		}
		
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
				
				if(button.findViewById(android.R.id.icon) != null && tempButton.get("i") != null)
					ImageManager.getInstance().getImage(new ImageManager.ImageRequest(tempButton.get("i").toString(), (ImageView)button.findViewById(android.R.id.icon), true));
				
				if(button.findViewById(android.R.id.text1) != null && tempButton.get("t") != null)
					((TextViewCustomFont)button.findViewById(android.R.id.text1)).setCustomText(localizedString(tempButton.get("t").toString()));
				
				tempButton.put("swapped", "false");
			}
		}
	}
	
	/**
	 * After this the controller cannot be reused. Parent links, child views, the receiver and
	 * pending image requests are all dropped.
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
			    // Clearing the callback before dropping the drawable removes its reference back to
			    // the view.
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
		// Unregistered before the field is nulled, since the receiver instance is needed to
		// unregister.
		LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(favoritesChangedNotifications);
		favoritesChangedNotifications = null;
		
		if (imgsToLoad != null)
			imgsToLoad.clear();
		imgsToLoad = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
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
				
		// The bar is only resized once it exists.
		if(navigationBarLayout != null) 
		{
			viewRotated();
		}
		
		String backgroundImage = backgroundImage();
		
		// Reloads only when backgroundImage() returns non-null and not the same String object as
		// currentbi, so an equal but newly built string still reloads.
		if(backgroundImage != null && backgroundImage != currentbi)
		{
			currentbi = backgroundImage;
			
			if(this.findViewById(R.id.backgroundImage) != null) this.removeView(this.findViewById(R.id.backgroundImage));
			
			ImageView backGrounddIm = new ImageView(parentActivity);
			backGrounddIm.setId(R.id.backgroundImage);
			
			RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Sized to the full screen but placed below the title bar, and added at index 0 so it
			// sits behind every other child.
			r.addRule(RelativeLayout.BELOW, R.id.myTitleBarLayout);
			backGrounddIm.setLayoutParams(r);
			
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
			
			imgreq.width = UtilitiesClass.getWidth();
			imgreq.height = UtilitiesClass.getHeight();
				
			
			imgreq.activity = false;
			imgreq.url = currentbi;
			imgreq.backgroundLayout = this;
			imgreq.imageView = backGrounddIm;
			
			imgreq.contentMode = getVarValueString(configs, configs, "bim", "afl");
			ImageManager.getInstance().getImage(imgreq);
			
			addView(backGrounddIm, 0);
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
            Action porta = newAction.alternativeActionFromDictionaryWithPrefix(this.configs, "port");
            if(porta != null) newAction.performAction(porta, this);
        }
        else
        {
            ActionManager newAction = new ActionManager();
            Action landa = newAction.alternativeActionFromDictionaryWithPrefix(this.configs, "land");
            if(landa != null) newAction.performAction(landa, this);
        }
        
		if(GlobalSettings.tabBarView!=null)
		{
			GlobalSettings.tabBarView.fitTabs();
		}
		
		if(mMenu!=null)
		{
			// A controller hosted in a widget fits the menu to its own width converted by
			// iPhoneXToAndroid. Otherwise the screen width is used.
			mMenu.fitItems(widgetParent!=null?UtilitiesClass.iPhoneXToAndroid(width):UtilitiesClass.getWidth());
		}
	}
	
}
