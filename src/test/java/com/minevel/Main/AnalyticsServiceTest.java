package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Leaving the app ends the session (MinevelSession), and AnalyticsService posts it to the server:
 * the pages shown, their count, start and end. A session is posted once; coming back starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

	@Test
	public void leavingPostsTheSessionOnce() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			MainActivity activity = (MainActivity) host.launch();
			activity.onStop();
			activity.onStop();
			host.settle();
			assertEquals(1, server.received("analytics").size());
			Map<String, String> session = server.received("analytics").get(0);
			assertEquals("demo", session.get("appId"));
			assertEquals(activity.viewStack.get(0).avi, session.get("pages"));
			assertEquals("1", session.get("page_count"));

			activity.onResume();
			activity.onStop();
			host.settle();
			assertEquals(2, server.received("analytics").size());
			Map<String, String> next = server.received("analytics").get(1);
			assertTrue(Long.parseLong(next.get("session_start")) >= Long.parseLong(session.get("session_end")));
		} finally {
			server.stop();
		}
	}
}
