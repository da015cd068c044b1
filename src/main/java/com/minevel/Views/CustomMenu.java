package com.minevel.Views;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;

import java.util.ArrayList;

/**
 * A screen's toolbar: a bar at the bottom of the view (above the tab bar when that shows) with one
 * equal-width cell per CustomMenuItem. A tap on an enabled item is passed to the listener.
 */
public class CustomMenu {

	/**
	 * Told about a tap on a toolbar item.
	 */
	public interface OnMenuItemSelectedListener {
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	/** The toolbar's height in pixels while it shows, 0 while it is hidden. */
	public int height;
	private final int barHeight;
	private final OnMenuItemSelectedListener listener;
	private final LayoutInflater inflater;
	private final int color;
	private final RelativeLayout toolbar;
	private final LinearLayout itemsLayout;
	private ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();

	/**
	 * @param activity the screen's activity
	 * @param listener told about taps (the view that owns the toolbar)
	 * @param inflater makes the item cells
	 * @param backgroundImage the toolbar's background image ("tli"), or null for a gradient of color
	 * @param color the toolbar's tint
	 * @param aboveTabBar true when the tab bar shows below the toolbar
	 */
	public CustomMenu(MainActivity activity, OnMenuItemSelectedListener listener, LayoutInflater inflater, String backgroundImage, int color, boolean aboveTabBar) {
		this.listener = listener;
		this.inflater = inflater;
		this.color = color;
		barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F, activity.getResources().getDisplayMetrics());
		height = barHeight;

		toolbar = new RelativeLayout(activity);
		toolbar.setId(R.id.toolbar_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
		params.addRule(aboveTabBar ? RelativeLayout.ABOVE : RelativeLayout.ALIGN_PARENT_BOTTOM, aboveTabBar ? R.id.tabbar_layout : RelativeLayout.TRUE);
		toolbar.setLayoutParams(params);
		toolbar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, UtilitiesClass.darkerColor(color)}));

		if (backgroundImage != null) {
			ImageView background = new ImageView(activity);
			background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			ImageManager.ImageRequest request = new ImageManager.ImageRequest(backgroundImage, background);
			request.activity = false;
			request.contentMode = "stf";
			ImageManager.getInstance().getImage(request);
			toolbar.addView(background);
		}

		itemsLayout = new LinearLayout(activity);
		itemsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		toolbar.addView(itemsLayout);
	}

	/**
	 * The toolbar view (id toolbar_layout), to be added to the screen's view.
	 */
	public View getToolbar() {
		return toolbar;
	}

	/**
	 * Shows one cell per item, in list order.
	 */
	public void setMenuItems(ArrayList<CustomMenuItem> menuItems) {
		items = menuItems;
		itemsLayout.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			items.get(i).menu = this;
			items.get(i).index = i;
			itemsLayout.addView(makeCell(items.get(i)));
		}
	}

	/**
	 * Redraws the cell of the item at this index from the item's current state.
	 */
	public void refreshToolbarButton(int index) {
		itemsLayout.removeViewAt(index);
		itemsLayout.addView(makeCell(items.get(index)), index);
	}

	/**
	 * Sets the toolbar's width in pixels; the items share it equally.
	 */
	public void fitItems(int width) {
		toolbar.getLayoutParams().width = width;
		toolbar.requestLayout();
	}

	public void setVisibility(boolean visible) {
		toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
		height = visible ? barHeight : 0;
	}

	public boolean isVisible() {
		return toolbar.getVisibility() == View.VISIBLE;
	}

	private View makeCell(final CustomMenuItem item) {
		View cell = inflater.inflate(R.layout.custommenu_item, itemsLayout, false);
		ImageView icon = (ImageView) cell.findViewById(android.R.id.icon);
		TextViewCustomFont text = (TextViewCustomFont) cell.findViewById(android.R.id.text1);

		if (item.imageLink != null) {
			ImageManager.ImageRequest request = new ImageManager.ImageRequest(item.imageLink, icon);
			request.activity = false;
			request.fadein = false;
			ImageManager.getInstance().getImage(request);
		} else {
			icon.setVisibility(View.GONE);
		}

		if (item.caption == null || item.caption.equals("")) {
			text.setVisibility(View.GONE);
		} else {
			text.setCustomText(item.caption);
		}
		text.setTextColor(UtilitiesClass.ContrastColor(color) | 0xFF000000);

		if (item.bordered) {
			int itemColor = UtilitiesClass.getColorFromString(item.backgroundColor);
			GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{itemColor, UtilitiesClass.darkerColor(itemColor)});
			background.setCornerRadius(5);
			background.setStroke(2, 0xFF000000);
			cell.setBackgroundDrawable(background);
		}

		if (!item.enabled) {
			icon.setColorFilter(new LightingColorFilter(0, 0x999999));
			text.setTextColor(Color.GRAY);
		}

		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.enabled) listener.MenuItemSelectedEvent(item);
			}
		});
		return cell;
	}
}
