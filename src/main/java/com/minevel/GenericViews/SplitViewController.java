/*
 * Turns a widget view into a two-pane split layout. initializeChild replaces any loaded elements
 * with two fixed element maps, a master pane and a details pane, before WidgetViewController
 * builds them. configureStarted appends "_splitmaster" to the "avi" config, and initializeChild
 * strips it again to name the details pane "_splitdetails".
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;

import java.util.HashMap;

public class SplitViewController extends WidgetViewController {

	public SplitViewController(Context context) {
		super(context);
	}

	public SplitViewController(MainActivity activity, Intent intent) {
		super(activity,intent);
	}
	
	@Override
	public void configureView() {
		
		// Posted so that getWidth and getHeight return laid-out sizes. Width is used as height
		// when GlobalSettings reports landscape, and tab bar, navigation bar and menu heights are
		// subtracted. The config overrides are written before super.configureView so the parent
		// sees them.
		post (new Runnable() {
			
			@Override
			public void run() {
				
				heightAvailable = UtilitiesClass.androidYToiPhone((GlobalSettings.currentOrientationIsLandscape ? getWidth() : getHeight()) - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically);	
				configs.remove("bi");
				configs.put("ad", "no");
				configs.put("tlv", "no");
				configs.put("nbv", "no");
				configs.put("roa", "no");
				configs.put("scrolld", "x");
				configs.put("dhs", "yes");
				configs.remove("lcst");
				SplitViewController.super.configureView();
							
			}
		});
		
	}

	@Override
	public View initializeChild() {   
				
		// For example, an avi of "home_splitmaster" gives "home" here and "home_splitdetails" for
		// the details pane.
		String originalAvi = avi.replace("_splitmaster", "");
		
		// replace the child elements with the master and details panes
		elements.clear();
		if (actions != null) actions.clear();
				
		HashMap<String, Object> firstItem, secondItem;
		
		// The master pane starts at x 0 and is 256 wide under padw or 320 under padlw. The details
		// pane starts at that edge and is 512 or 704 wide, so the two together span 768 or 1024.
		firstItem = new HashMap<String, Object>();
		
		firstItem.put("padx", "0");
		firstItem.put("padlx", "0");
		firstItem.put("pady", "0");
		firstItem.put("padly", "0");
		
		firstItem.put("padw", "256");
		firstItem.put("padlw", "320");
		firstItem.put("padh", "100%");
		firstItem.put("padlh", "100%");

		firstItem.put("px", paramXml);		
		firstItem.put("vt", configs.get("vt"));
		firstItem.put("nav", "yes");
		firstItem.put("master", "yes");
		firstItem.put("nopad", "yes");
		// Attached request data goes only to the master pane.
		if (attachedRequestData != null) firstItem.put("data", attachedRequestData.get("data"));
		elements.add(firstItem);				
		
		secondItem = new HashMap<String, Object>();
		
		secondItem.put("padx", "256");		
		secondItem.put("padlx", "320");
		secondItem.put("pady", "0");
		secondItem.put("padly", "0");
		
		secondItem.put("padw", "512");
		secondItem.put("padlw", "704");
		secondItem.put("padh", "100%");
		secondItem.put("padlh", "100%");
		
		secondItem.put("nav", "yes");			
		secondItem.put("navz", originalAvi + "_splitdetails");
		secondItem.put("avi", originalAvi + "_splitdetails");

		// The details pane starts as a navbar view with an empty "px".
		secondItem.put("vt", "navbar");
		secondItem.put("px", "");
		
		elements.add(secondItem);						
		
		
		DebugClass.Log("Splitmaster element1 overwrite: " + elements.get(0).entrySet());
		DebugClass.Log("Splitmaster element2 overwrite: " + elements.get(1).entrySet());
		
		return super.initializeChild();
				
	}
	
	@Override
	public void configureStarted() {
		configs.put("avi",configs.get("avi")  + "_splitmaster");		
	}
}
