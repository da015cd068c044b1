package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import appserver.AppServer;

import com.minevel.Main.AppHost;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/**
 * Widget, split, menu-bar and unknown-type screens as the program opens them from a list row
 * (pages from src/test/resources/widgets through the server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewControllerTest {

	private AppServer server;
	private AppHost host;
	private ArrayList<GenericViewController> stack;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		server = host.start("src/test/resources/widgets");
		stack = ((MainActivity) host.current()).viewStack;
	}

	@After
	public void stop() {
		server.stop();
	}

	private GenericViewController top() {
		return stack.get(stack.size() - 1);
	}

	private static RelativeLayout.LayoutParams frame(android.view.View view) {
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	private static void touch(android.view.View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetPlacesPagesAndTilesTilesTapDragAndSnapMenuBarSwitchesUnknownTypeIsPlain() {
		assertTrue(host.text(), host.tap("Widget"));
		WidgetViewController widget = (WidgetViewController) top();
		ViewGroup container = (ViewGroup) widget.scrollView.getChildAt(0);
		GenericViewController page = (GenericViewController) container.getChildAt(0);
		assertTrue(page instanceof ListViewController);
		assertEquals(0, widget.indexOfView(page));
		assertEquals(UtilitiesClass.iPhoneYToAndroid(10, true), frame(page).topMargin);
		assertEquals(UtilitiesClass.iPhoneXToAndroid(320), frame(page).width);
		// the list reports the height of its rows, and the widget lays it out at that height
		assertTrue(page.height < 200);
		assertEquals(UtilitiesClass.iPhoneYToAndroid(page.height, true), frame(page).height);
		assertNotNull(host.text(), host.find(host.screen(), "Inner row"));
		assertNull("a page that is no navigation pane has no bars", page.navigationBarLayout);

		ImagePrimitive tile = (ImagePrimitive) container.getChildAt(1);
		assertEquals(UtilitiesClass.iPhoneXToAndroid(20), frame(tile).leftMargin);
		assertEquals(UtilitiesClass.iPhoneYToAndroid(220, true), frame(tile).topMargin);
		assertEquals(UtilitiesClass.iPhoneXToAndroid(100), frame(tile).width);
		tile.performClick();
		host.settle();
		assertNotNull(host.text(), host.find(host.screen(), "Tile tapped"));
		host.back();

		// drag in x only, dropped at 150: the widget's scroll view stops while the tile is held, and
		// the tile snaps to 200, the nearer of 0 and 200.
		ImagePrimitive knob = (ImagePrimitive) container.getChildAt(2);
		int top = frame(knob).topMargin;
		touch(knob, MotionEvent.ACTION_DOWN, 0, 0);
		assertFalse(widget.scrollView.touchEnabled);
		touch(knob, MotionEvent.ACTION_MOVE, UtilitiesClass.iPhoneXToAndroid(150), 40);
		assertEquals(top, frame(knob).topMargin);
		touch(knob, MotionEvent.ACTION_UP, UtilitiesClass.iPhoneXToAndroid(150), 40);
		assertTrue(widget.scrollView.touchEnabled);
		assertEquals(200, widget.elements.get(2).get("x"));
		host.back();

		assertTrue(host.tap("Menu"));
		assertTrue(top() instanceof MenuBarController);
		assertNotNull(host.text(), host.find(host.screen(), "First row"));
		assertTrue(host.tap("Two"));
		assertNotNull(host.text(), host.find(host.screen(), "Second row"));
		assertNull(host.find(host.screen(), "First row"));
		assertNull("the child drops its own bars", host.find(host.screen(), "Second"));
		host.back();

		// on a device without a camera the page says so, and a snap takes no picture (and no crash)
		assertTrue(host.tap("Camera"));
		assertNotNull(host.text(), host.find(host.screen(), "No camera on this device"));
		host.back();
		((ViewGroup) ((WidgetViewController) top()).scrollView.getChildAt(0)).getChildAt(1).performClick();
		host.settle();
		assertNotNull(host.text(), host.find(host.screen(), "Photo booth"));
		host.back();

		// a tile's "snap" in a widget takes the picture, which its camera shows over the preview
		Shadows.shadowOf(host.current().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(host.tap("Camera"));
		widget = (WidgetViewController) top();
		container = (ViewGroup) widget.scrollView.getChildAt(0);
		CameraViewController camera = (CameraViewController) container.getChildAt(0);
		ImageView picture = (ImageView) ((ViewGroup) camera.childView).getChildAt(1);
		assertNull(picture.getDrawable());
		container.getChildAt(1).performClick();
		host.settle();
		assertNotNull(picture.getDrawable());
		assertFalse(widget.snapStarted);
		host.back();

		assertTrue(host.tap("Odd"));
		assertTrue(top() instanceof com.minevel.Main.Test);
		assertNotNull(host.text(), host.find(host.screen(), "Odd page"));
	}

	@Test
	@Config(qualifiers = "w768dp-h1024dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void splitShowsMasterBesideDetailsAndRowsOpenInTheDetailsPane() {
		assertTrue(host.tap("Split"));
		SplitViewController split = (SplitViewController) top();
		assertEquals(2, stack.size());
		ArrayList<GenericViewController> master = split.backstackViews.get(0);
		ArrayList<GenericViewController> details = split.backstackViews.get(1);
		assertTrue(master.get(0).isSplitMaster);
		assertEquals(256, details.get(0).x);
		assertEquals(UtilitiesClass.iPhoneXToAndroid(256), frame(details.get(0)).leftMargin);
		// the master is as tall as its bar and its rows at its width (Beta's detail takes two lines),
		// so none scrolls under the bar
		ListView rows = (ListView) master.get(0).childView;
		assertEquals(0, rows.getFirstVisiblePosition());
		assertEquals(0, rows.getChildAt(0).getTop());

		// the master selects its first row, whose page opens in the details pane
		assertEquals(2, details.size());
		assertEquals("alpha.xml", details.get(1).paramXml);
		assertNotNull(host.text(), host.find(host.screen(), "Alpha detail"));

		assertTrue(host.tap("Beta"));
		assertEquals(3, details.size());
		assertEquals("beta.xml", details.get(2).paramXml);
		assertEquals(UtilitiesClass.iPhoneXToAndroid(256), frame(details.get(2)).leftMargin);
		assertNotNull(host.text(), host.find(host.screen(), "Beta detail"));
		assertEquals(2, stack.size());

		details.get(2).pop(null);
		host.settle();
		assertEquals(2, details.size());
		assertNotNull(host.text(), host.find(host.screen(), "Alpha detail"));
		assertTrue(host.tap("Alpha"));
		assertEquals("alpha.xml", details.get(2).paramXml);
	}
}
