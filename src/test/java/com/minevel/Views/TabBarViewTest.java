package com.minevel.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import appserver.AppServer;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.TabBarViewController;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A tab-bar app as TabBarViewController starts it: the first tab's page shows with the bar at its
 * bottom, and a tap on another tab makes that tab's page the only screen, carrying the bar along
 * and marking that tab selected; the pages' actions set the tabs' badges.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBarViewTest {

	@Test
	public void tappingATabSwitchesTheScreen() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/test/resources/screenframe");
		try {
			host.current().startActivity(new Intent(host.current(), TabBarViewController.class).putExtra("paramXml", "tabs.xml"));
			host.settle();

			MainActivity activity = (MainActivity) host.current();
			TabBarView bar = GlobalSettings.tabBarView;
			assertEquals("one.xml", activity.viewStack.get(0).paramXml);
			assertSame(activity.viewStack.get(0), bar.getParent());
			assertNotNull(host.text(), host.find(host.screen(), "Page one"));

			assertTrue(host.tap("Two"));
			assertEquals(1, activity.viewStack.size());
			assertEquals("two.xml", activity.viewStack.get(0).paramXml);
			assertSame(activity.viewStack.get(0), bar.getParent());
			assertNotNull(host.text(), host.find(host.screen(), "Page two"));
			assertEquals("false", bar.tabBarElements.get(0).get("selected"));
			assertEquals("true", bar.tabBarElements.get(1).get("selected"));

			// badges count up or down from an empty one, and clearing names just its tab
			GenericViewController page = activity.viewStack.get(0);
			page.itc_i_(new ArrayList<String>(Arrays.asList("2", "1")));
			page.dtc_i_(new ArrayList<String>(Arrays.asList("1", "0")));
			assertEquals("2", bar.tabBarElements.get(1).get("badgeText"));
			assertNull(bar.tabBarElements.get(0).get("badgeText"));
			page.ctci_(new ArrayList<String>(Arrays.asList("1")));
			assertNull(bar.tabBarElements.get(1).get("badgeText"));
		} finally {
			GlobalSettings.tabBarView = null;
			server.stop();
		}
	}
}
