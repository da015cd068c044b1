package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.widget.TextView;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;

/** The program started from com.minevel.Main on the shipped config and server folder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstScreenShowsItsPageAndATapRunsTheElementsAction() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			host.launch();
			assertTrue(host.current() instanceof MainActivity);
			assertNotNull(host.find(host.current().getWindow().getDecorView(), "Welcome"));
			assertNotNull(host.find(host.current().getWindow().getDecorView(), "About"));
			// The result of this tap is not checked, so the test goes on whether or not the prompt
			// showed.
			host.tap("No");
			assertTrue(host.tap("Welcome"));
			assertEquals("Hello from the demo app",
					String.valueOf(((TextView) host.dialog().findViewById(android.R.id.message)).getText()));
			// Exactly one "launchdone" request must reach the server during launch.
			assertEquals(1, server.received("launchdone").size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTapOnANavigationBarButtonRunsItsAction() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/test/resources/screenframe");
		try {
			// The bar button acts on the finger's touch, not on a click.
			assertTrue(host.tap("Help"));
			assertEquals("Help from the bar", String.valueOf(((TextView) host.dialog().findViewById(android.R.id.message)).getText()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void exitEndsTheAppAndBacksUpItsData() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/main/server");
		try {
			// Back on the first screen brings up the exit question; tapping "Yes" confirms it.
			host.back();
			assertTrue(host.tap("Yes"));
			// AppHost destroys a finishing activity while it settles, so after exit the activity
			// is destroyed.
			assertTrue(host.current().isDestroyed());
			assertEquals(1, server.received("backup").size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void exitAfterTheSystemEndedTheMusicServiceEndsTheApp() throws Exception {
		AppHost host = new AppHost();
		AppServer server = host.start("src/main/server");
		try {
			// Ends the music service as the system would, before exit; exit must then kill the
			// process.
			GlobalSettings.mediaController.onDestroy();
			host.back();
			assertTrue(host.tap("Yes"));
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void paramsThatCannotBeReadShowTheOfflineScreen() throws Exception {
		// As on a device, a view animates only while its window draws it.
		ShadowView.setUseRealViewAnimations(true);
		File folder = Files.createTempDirectory("offline").toFile();
		// A params file with no readable params, which must lead to the offline screen.
		Files.writeString(new File(folder, "pars.xml").toPath(), "<xml><none/></xml>");
		AppHost host = new AppHost();
		AppServer server = host.start(folder.getPath());
		try {
			// The screen dump is the failure message, so a failure shows what was on screen.
			assertNotNull(host.text(), host.find(host.screen(), "Network unavailable"));
		} finally {
			server.stop();
			// The flag is static, so it is reset here to keep later tests on the default
			// behaviour.
			ShadowView.setUseRealViewAnimations(false);
		}
	}
}
