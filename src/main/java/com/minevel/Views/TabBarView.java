package com.minevel.Views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's tab bar (id tabbar_layout): one cell per tab ("t" title, "i" image, "si" image while
 * selected, "badgeText"), at the bottom of the current screen. A tap on a tab opens that tab's
 * view ("vt", "padvt" on tablets, "px", "data") as the new root of the screen stack.
 */
public class TabBarView extends RelativeLayout {

	/** The bar's height in pixels. */
	public int imgTabHeight;
	/** The tabs' settings, in bar order; "selected" is "true" on the selected one. */
	public ArrayList<HashMap<String, Object>> tabBarElements;
	/** The row of tab cells, in bar order. */
	public LinearLayout tabBarlinearLayout;

	/**
	 * @param activity the activity that reads the tabs
	 * @param configs the tab bar's settings ("tbt" tint)
	 * @param tabs the tabs
	 */
	public TabBarView(FragmentActivity activity, HashMap<String, Object> configs, ArrayList<HashMap<String, Object>> tabs) {
		super(activity);
		tabBarElements = tabs;
		setId(R.id.tabbar_layout);
		imgTabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49.0F, activity.getResources().getDisplayMetrics());
		int tint = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "tbt", "000000"));
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{tint, UtilitiesClass.darkerColor(tint)}));

		tabBarlinearLayout = new LinearLayout(activity);
		tabBarlinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabBarlinearLayout);

		for (int i = 0; i < tabs.size(); i++) {
			final int index = i;
			View cell = LayoutInflater.from(activity).inflate(R.layout.tabbar_item, tabBarlinearLayout, false);
			((TextViewCustomFont) cell.findViewById(android.R.id.text1)).setCustomText(GenericViewController.getVarValueLocalizedString(tabs.get(i), tabs.get(i), "t", ""));
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTab(index);
				}
			});
			tabBarlinearLayout.addView(cell);
			showSelection(i);
		}
		updateBadgeText();
	}

	/**
	 * Places the bar at the bottom of this screen's view, taking it from the previous one.
	 */
	public void setCurrentView(GenericViewController view) {
		if (getParent() == view) return;
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imgTabHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.addView(this, params);
	}

	/**
	 * Lays the tabs out again over the bar's current width and keeps the bar above the screen's
	 * other children.
	 */
	public void fitTabs() {
		bringToFront();
		requestLayout();
	}

	/**
	 * Shows each tab's "badgeText", hiding the badges of tabs without one.
	 */
	public void updateBadgeText() {
		for (int i = 0; i < tabBarElements.size(); i++) {
			Object badge = tabBarElements.get(i).get("badgeText");
			TextViewCustomFont badgeView = (TextViewCustomFont) tabBarlinearLayout.getChildAt(i).findViewById(R.id.badgeText);
			badgeView.setCustomText(badge == null ? null : badge.toString());
			badgeView.setVisibility(badge == null ? View.GONE : View.VISIBLE);
		}
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	private void showSelection(int index) {
		HashMap<String, Object> tab = tabBarElements.get(index);
		View cell = tabBarlinearLayout.getChildAt(index);
		boolean selected = "true".equals(tab.get("selected"));
		cell.setBackgroundColor(selected ? 0x40FFFFFF : Color.TRANSPARENT);
		((TextViewCustomFont) cell.findViewById(android.R.id.text1)).setTextColor(selected ? Color.WHITE : Color.GRAY);
		String image = selected && tab.get("si") != null ? UtilitiesClass.grabValue(tab, "si") : (String) tab.get("i");
		if (image != null) {
			ImageManager.ImageRequest request = new ImageManager.ImageRequest(image, (ImageView) cell.findViewById(android.R.id.icon));
			request.activity = false;
			request.fadein = false;
			ImageManager.getInstance().getImage(request);
		}
	}

	/**
	 * Marks the tab selected and makes its view the only view of the screen stack.
	 */
	private void openTab(int index) {
		DebugClass.Log("Tab " + index + " selected");
		for (int i = 0; i < tabBarElements.size(); i++) {
			tabBarElements.get(i).put("selected", i == index ? "true" : "false");
			showSelection(i);
		}
		HashMap<String, Object> tab = tabBarElements.get(index);
		MainActivity activity = ((GenericViewController) getParent()).parentActivity;

		String viewType;
		if (GlobalSettings.deviceIsTablet && tab.get("padvt") != null) viewType = UtilitiesClass.grabValue(tab, "padvt");
		else viewType = UtilitiesClass.grabValue(tab, "vt");
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("viewType", viewType);
		intent.putExtra("paramXml", UtilitiesClass.grabValue(tab, "px"));
		if (tab.get("data") != null) intent.putExtra("attachedRequestData", UtilitiesClass.grabValue(tab, "data"));

		activity.viewStack.get(activity.viewStack.size() - 1).onStop();
		activity.clearStack();
		GenericViewController newView = UtilitiesClass.getViewControllerOfType(activity, viewType, intent);
		activity.viewStack.add(newView);
		activity.replaceOldViewWithView(newView);
		newView.initialize();
	}
}
