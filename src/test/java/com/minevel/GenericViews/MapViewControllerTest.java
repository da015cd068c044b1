package com.minevel.GenericViews;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.minevel.Main.AppHost;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A map page (Google path, through the map stand-in) shows its pin; tapping the pin opens its info
 * window and tapping that runs the element's action.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewControllerTest {

	private static MapView mapView(View view) {
		if (view instanceof MapView) return (MapView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			MapView found = mapView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void pinInfoWindowTapRunsTheElementAction() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/test/resources/externals");
		try {
			assertTrue(host.tap("Map"));
			MapView map = mapView(host.screen());
			assertNotNull(host.text(), map);

			// "fit" centres the camera on the only pin.
			long now = SystemClock.uptimeMillis();
			float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			host.settle();
			assertTrue(host.text(), host.tap("Pin"));
			assertTrue(host.text(), host.find(host.screen(), "Pin tapped") != null);
		} finally {
			server.stop();
		}
	}
}
