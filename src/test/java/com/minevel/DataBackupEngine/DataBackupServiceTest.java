package com.minevel.DataBackupEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.AppHost;
import com.minevel.Main.Main;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first launch restores the backed-up preferences from the server and, answered or not,
 * goes on from the splash (Main waits for the service's broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class DataBackupServiceTest {

	@Test
	public void leavingBacksUpAndTheFirstLaunchRestores() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			host.launch();
			ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");
			host.current().finish();
			host.settle();
			assertTrue(server.received("backup").get(0).get("data").length() > 0);

			// A new installation on the same device.
			ACoreServices.clearSharedPreferences();
			host = new AppHost();
			host.launch();
			assertEquals(2, server.received("restore").size());
			assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", ""));
			assertEquals("true", ACoreServices.getFromSharedPreferences("datarestored", ""));
			assertTrue(host.current() instanceof MainActivity);
		} finally {
			server.stop();
		}
	}

	@Test
	public void firstLaunchGoesOnWithoutTheServer() {
		AppHost host = new AppHost();
		host.launch();
		assertEquals("true", ACoreServices.getFromSharedPreferences("datarestored", ""));
		// Without the server the params can't load either: Main shows its offline screen.
		assertTrue(host.current() instanceof Main);
		assertTrue(host.text(), host.find(host.screen(), "Network unavailable") != null);
	}
}
