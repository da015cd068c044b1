package com.minevel.GenericViews;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.ButtonCustomFont;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Menu-bar screen (view type "mb"): a bar with one button per page element ("t"), and below it
 * the view of the selected element (its "px" page of type "vt", with "data"). The child is built
 * with the intent extra "menuBarChild", so it keeps its buttons but drops its own bars.
 */
public class MenuBarController extends GenericViewController {

	private LinearLayout bar;
	private RelativeLayout childHolder;
	private GenericViewController child;
	private int selectedIndex = -1;

	public MenuBarController(MainActivity activity, Intent intent) {
		super(activity, intent);
	}

	/**
	 * Builds the bar and the area below it that shows the selected element's view.
	 */
	@Override
	public View initializeChild() {
		RelativeLayout layout = new RelativeLayout(parentActivity);
		bar = new LinearLayout(parentActivity);
		bar.setId(View.generateViewId());
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				HashMap<String, Object> element = elements.get(i);
				ButtonCustomFont button = new ButtonCustomFont(parentActivity);
				button.setCustomText(localizedString(getVarValueString(element, element, "t", "")));
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selectChild(index);
					}
				});
				bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			}
		}
		layout.addView(bar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getIntegerRatio(44)));

		childHolder = new RelativeLayout(parentActivity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, bar.getId());
		layout.addView(childHolder, params);
		return layout;
	}

	/**
	 * Shows the first element's view.
	 */
	@Override
	public void configureChild() {
		if (elements != null && elements.size() > 0 && selectedIndex < 0) selectChild(0);
	}

	private void selectChild(int index) {
		if (index == selectedIndex) return;
		if (child != null) {
			child.onStop();
			childHolder.removeView(child);
		}
		selectedIndex = index;
		for (int i = 0; i < bar.getChildCount(); i++) bar.getChildAt(i).setSelected(i == index);

		HashMap<String, Object> element = elements.get(index);
		Intent intent = new Intent();
		intent.putExtra("paramXml", getVarValueString(element, element, "px", null));
		intent.putExtra("menuBarChild", true);
		if (element.get("data") != null) intent.putExtra("attachedRequestData", (Serializable) element.get("data"));
		child = UtilitiesClass.getViewControllerOfType(parentActivity, getVarValueString(element, element, "vt", null), intent);
		childHolder.addView(child);
		child.initialize();
	}

	@Override
	public void onPause(boolean modal) {
		super.onPause(modal);
		if (child != null) child.onPause(modal);
	}

	@Override
	public void onResume() {
		if (child != null) child.onResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		if (child != null) child.onStop();
		child = null;
		super.onStop();
	}
}
