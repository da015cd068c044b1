package com.minevel.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * Login, logout and sharing as the program runs them, through the Facebook adapter and the
 * Facebook stand-in, from the rows of src/test/resources/externals/home.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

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
	}

	private boolean shows(String text) {
		return host.find(host.screen(), text) != null;
	}

	@SuppressWarnings("unchecked")
	private String storedLogged() {
		return (String) ((HashMap<String, Object>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, Object>())).get("logged");
	}

	@Test
	public void loginRunsTheWaitingActionAndLogoutEndsIt() {
		final int[] userLogged = {0};
		LocalBroadcastManager.getInstance(host.current()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				userLogged[0]++;
			}
		}, new IntentFilter("userLogged"));
		UserManagerAdapter facebook = GlobalSettings.userManager.adapters.get(0);
		assertFalse(facebook.isLogged);

		// "Profile" needs the "fid" login: it runs once the login is done.
		assertTrue(host.tap("Profile"));
		assertTrue(facebook.isLogged);
		assertTrue(host.text(), shows("Welcome"));
		assertEquals("yes", storedLogged());
		assertEquals(1, server.received("userlogged").size());
		assertEquals(1, userLogged[0]);
		// The login asked Facebook who the user is: the name and the id go with the login's report.
		assertFalse(facebook.getUid().isEmpty());
		assertNotNull(GlobalSettings.userManager.userData.get("name"));
		assertTrue(server.received("userlogged").get(0).get("udata").contains("\"fid\":\"" + facebook.getUid() + "\""));
		host.back();

		assertTrue(host.tap("Log out"));
		assertFalse(facebook.isLogged);
		assertEquals("no", storedLogged());
		// The open views hear of the logout too.
		assertEquals(2, userLogged[0]);

		// The closed session gives way to a new one.
		assertTrue(host.tap("Profile"));
		assertTrue(facebook.isLogged);
		assertTrue(host.text(), shows("Welcome"));
	}

	@Test
	public void shareDialogSharesThroughTheChosenAdapter() {
		assertTrue(host.tap("Share"));
		assertTrue(host.text(), shows("Facebook") && shows("Twitter"));

		// The share waits for the login that the chosen adapter needs.
		host.find(host.screen(), "Facebook").performClick();
		host.settle();
		assertTrue(GlobalSettings.userManager.adapters.get(0).isLogged);
		assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.received("shareditem").size());
	}

	@Test
	public void aShareDialogClosedWithoutAChoiceSharesNothingAtALaterLogin() {
		assertTrue(host.tap("Share"));
		assertTrue(host.tap("Close"));

		assertTrue(host.tap("Profile"));
		assertTrue(GlobalSettings.userManager.adapters.get(0).isLogged);
		assertTrue(host.text(), shows("Welcome"));
		assertEquals(0, server.received("shareditem").size());
	}
}
