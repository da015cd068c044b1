package com.minevel.GenericViews;

import android.content.Intent;
import android.location.Criteria;

import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Opens the next screen: fetches the request's page, builds the view of the page's type and
 * pushes it, opens it modally, or replaces the delegate or the whole stack with it.
 */
public class NavigatorController implements DataSourceDelegate {

	/** Set once the request has been sent. */
	public boolean started = false;
	/** The view that navigates. */
	public GenericViewController delegate;
	/** The page to open, with the data to send. */
	public DataSource.DataRequest request;
	/** The animation code of the new view; "0" (slide) when null. */
	public String animation;
	/** Whether the new view belongs to a modal. */
	public boolean isModal = false;
	public MainActivity parentActivity;

	private int navigationType;

	public NavigatorController(MainActivity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/** Pushes the page's view. */
	public void navigate() {
		start(1);
	}

	/** Opens the page's view modally. */
	public void modal() {
		start(2);
	}

	/** Replaces the delegate with the page's view. */
	public void replace() {
		start(3);
	}

	/** Replaces the whole view stack with the page's view. */
	public void replaceAll() {
		start(4);
	}

	private void start(int type) {
		navigationType = type;
		started = true;
		request.delegate = this;
		DataSource.getInstance().GetData(request);
	}

	@Override
	public void dataLoaded(String xmlData) {
		if (xmlData == null || xmlData.length() == 0)
			return;
		HashMap<String, Object> parsed = new XMLGetter().XMLParse(request.resource, xmlData, new ArrayList<String>(Arrays.asList("cfg")));
		if (parsed == null || UtilitiesClass.getWrapper(parsed, "cfg") == null || UtilitiesClass.getWrapper(parsed, "cfg").size() == 0) {
			DebugClass.Log("No view configuration in " + request.resource);
			return;
		}
		HashMap<String, Object> configs = UtilitiesClass.getWrapper(parsed, "cfg").get(0);
		String viewType = GlobalSettings.deviceIsTablet && configs.get("padvt") != null
				? UtilitiesClass.grabValue(configs, "padvt") : UtilitiesClass.grabValue(configs, "vt");

		Intent intent = new Intent(parentActivity, MainActivity.class);
		intent.putExtra("paramXml", request.resource);
		intent.putExtra("viewType", viewType);
		if (request.data != null && request.data.get("data") instanceof Serializable)
			intent.putExtra("attachedRequestData", (Serializable) request.data.get("data"));
		intent.putExtra("locationRequestData", request.sendLocation);
		intent.putExtra("locationRequestAccuracy", request.accuracy == Criteria.ACCURACY_FINE ? "1" : "3");
		intent.putExtra("hudlessLoad", request.hud == DataSource.APSHudType.kAPSHudTypeNone);

		GenericViewController newView = UtilitiesClass.getViewControllerOfType(parentActivity, viewType, intent);
		newView.lastAnimation = animation != null && animation.length() > 0 ? animation : "0";
		newView.isModal = isModal || navigationType == 2;
		String delegateAvi = delegate != null ? delegate.avi : null;

		switch (navigationType) {
			case 1:
				if (delegate != null && delegate.widgetParent != null && !delegate.ignoreNavigationConfigs)
					delegate.widgetParent.push(newView, delegateAvi, delegate);
				else
					parentActivity.push(newView);
				break;
			case 2:
				parentActivity.modal(newView, delegateAvi);
				break;
			case 3:
				parentActivity.replace(newView, delegateAvi);
				break;
			case 4:
				ArrayList<GenericViewController> stack = parentActivity.viewStack;
				GenericViewController top = stack.get(stack.size() - 1);
				for (int i = 0; i < stack.size() - 1; i++)
					stack.get(i).onStop();
				parentActivity.clearStack();
				newView.parent = null;
				stack.add(newView);
				parentActivity.doAnimations(top, newView, true);
				break;
		}
	}

	@Override
	public void failed() {
		DebugClass.Log("Could not load " + request.resource);
	}
}
