package com.minevel.GenericViews;

import android.content.Intent;

import com.minevel.Main.MainActivity;

/**
 * Layer screen (view type "lr"): its elements' views stacked one over another in page order, each
 * at its frame, without scrolling.
 */
public class LayerViewController extends WidgetViewController {

	public LayerViewController(MainActivity activity, Intent intent) {
		super(activity, intent);
	}

	/**
	 * Layers never scroll.
	 */
	@Override
	public void configureStarted() {
		configs.put("scrolld", "no");
	}
}
