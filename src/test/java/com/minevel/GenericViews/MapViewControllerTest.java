package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.minevel.Main.AppHost;
import com.minevel.Main.MainActivity;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Map pages (Google path, through the map stand-in): a pin's info window runs the element's
 * action; a map that shows my location when it opens centres on the fix; a tracking map follows
 * the user's fixes, and "show my location" on a fitted map fits the pins and the fix; a place
 * search moves the camera to the place that the geocoding stand-in finds
 * (src/test/resources/externals/places.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp") // the home list's last rows show whole
public class MapViewControllerTest {

	private AppServer server;
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		server = host.start("src/test/resources/externals");
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static MapView mapView(View view) {
		if (view instanceof MapView) return (MapView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			MapView found = mapView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void pinInfoWindowTapRunsTheElementAction() {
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
	}

	@Test
	public void mapThatShowsMyLocationWhenItOpensCentresOnTheFix() {
		((MainActivity) host.current()).viewStack.get(0).p_(new ArrayList<String>(Arrays.asList("locate.xml")));
		host.settle();
		GoogleMap map = mapView(host.screen()).getMap();
		host.fix(45.0, 27.0);
		assertEquals(new LatLng(45.0, 27.0), map.getCameraPosition().target);
	}

	@Test
	public void trackingMapFollowsEachFixWithOrWithoutPins() {
		assertTrue(host.tap("Places"));
		host.fix(45.5, 25.5);
		assertEquals(new LatLng(45.5, 25.5), mapView(host.screen()).getMap().getCameraPosition().target);

		host.back();
		assertTrue(host.text(), host.tap("Track"));
		GoogleMap map = mapView(host.screen()).getMap();
		host.fix(46.5, 24.5);
		assertEquals(new LatLng(46.5, 24.5), map.getCameraPosition().target);
		host.fix(47.5, 23.5);
		assertEquals(new LatLng(47.5, 23.5), map.getCameraPosition().target);
		// Tracking goes on once the map shows again after another page.
		assertTrue(host.text(), host.tap("Next"));
		host.back();
		host.fix(48.5, 22.5);
		assertEquals(new LatLng(48.5, 22.5), mapView(host.screen()).getMap().getCameraPosition().target);
	}

	@Test
	public void showMyLocationOnAFittedMapFitsThePinsAndTheFix() {
		assertTrue(host.tap("Fit"));
		GoogleMap map = mapView(host.screen()).getMap();
		assertTrue(host.text(), host.tap("Me"));
		// Pins at (44.0, 26.0) and (44.4, 26.2) and a fix at (45.0, 27.0) centre on (44.5, 26.5).
		host.fix(45.0, 27.0);
		assertEquals(44.5, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(26.5, map.getCameraPosition().target.longitude, 1e-9);
	}

	/** Searches the place through the map's "Find" button and its search dialog. */
	private void search(String place) {
		assertTrue(host.text(), host.tap("Find"));
		AlertDialog dialog = (AlertDialog) host.dialog();
		((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(place);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void placeSearchMovesTheCameraToThePlaceOrSaysNoneWasFound() {
		// Google's geocoding host is reached through the proxy settings, at the server stand-in.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8089");
		assertTrue(host.tap("Places"));
		GoogleMap map = mapView(host.screen()).getMap();
		search("champ de mars");
		assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(2.2945, map.getCameraPosition().target.longitude, 1e-4);

		// The text goes into the query whole: "&" does not end it.
		search("Marks & Spencer");
		assertEquals(51.5142, map.getCameraPosition().target.latitude, 1e-4);

		search("Atlantis");
		assertTrue(host.text(), host.text().contains("\"Could not find results!\""));
		assertEquals(51.5142, map.getCameraPosition().target.latitude, 1e-4);
	}
}
