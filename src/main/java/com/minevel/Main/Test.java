package com.minevel.Main;

import android.content.Intent;
import android.view.View;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Utilities.DebugClass;

/**
 * The view for a view type that UtilitiesClass.getViewControllerOfType does not know: a plain view
 * showing its page's bars, background and buttons.
 */
public class Test extends GenericViewController {

	public Test(MainActivity activity, Intent intent) {
		super(activity, intent);
		DebugClass.Log("View type " + intent.getStringExtra("viewType") + " opens as a plain view");
	}

	/**
	 * A plain view has no content of its own.
	 */
	@Override
	public View initializeChild() {
		return null;
	}

	/**
	 * Nothing to configure.
	 */
	@Override
	public void configureChild() {
	}
}
