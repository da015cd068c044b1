package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import appserver.AppServer;

import com.minevel.Main.AppHost;
import com.minevel.Main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Navigation as the program runs it: a list row's p_ opens the next page (from the server
 * stand-in) as the next screen with its animation, back returns, ra_ replaces the whole stack, and
 * popt_ inside a modal goes back to the view it names; pl_ opens a page that sends the device's
 * location with each load.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorControllerTest {

	/** The server stand-in on the shipped server folder, with this test's pages over it. */
	private static AppServer server() throws Exception {
		File folder = Files.createTempDirectory("navigation").toFile();
		for (String dir : new String[] { "src/main/server", "src/test/resources/navigation" })
			for (File page : new File(dir).listFiles())
				Files.copy(page.toPath(), new File(folder, page.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		AppServer server = null;
		for (int tries = 0; server == null; tries++) { // other runs may hold the port for a while
			try {
				server = new AppServer(Integer.getInteger("appserver.port", 8089), folder);
			} catch (BindException e) {
				if (tries > 600) throw e;
				Thread.sleep(200);
			}
		}
		return server;
	}

	@Test
	public void rowActionsPushAndReplaceTheScreens() throws Exception {
		AppServer server = server();
		try {
			AppHost host = new AppHost();
			host.launch();
			if (host.dialog() != null) host.tap("No"); // the push notification question
			MainActivity activity = (MainActivity) host.current();
			ArrayList<GenericViewController> stack = activity.viewStack;
			GenericViewController home = stack.get(0);

			assertTrue(host.text(), host.tap("Next"));
			assertEquals(2, stack.size());
			assertEquals("next.xml", stack.get(1).paramXml);
			assertEquals("7", stack.get(1).lastAnimation);
			assertTrue(host.text(), host.find(host.screen(), "Start over") != null);

			host.back();
			assertEquals(1, stack.size());
			assertTrue(host.text(), host.find(host.screen(), "Next") != null);

			assertTrue(host.tap("Next"));
			assertTrue(host.tap("Start over"));
			assertEquals(1, stack.size());
			assertNotSame(home, stack.get(0));
			assertEquals("home.xml", stack.get(0).paramXml);
			assertTrue(host.text(), host.find(host.screen(), "Next") != null);

			// Inside a modal, popt_ goes back to the view it names, which shows again.
			assertTrue(host.tap("Modal"));
			assertTrue(host.tap("Deeper"));
			assertTrue(host.tap("Deepest"));
			assertTrue(host.tap("Back to deep"));
			assertEquals(3, stack.size());
			assertEquals("deep", stack.get(2).avi);
			assertTrue(host.text(), host.find(host.screen(), "Deepest") != null);
			assertTrue(host.text(), host.find(host.screen(), "Back to deep") == null);
		} finally {
			server.stop();
		}
	}

	@Test
	public void pageThatSendsTheLocationEndsItsQuickRefreshWithNoHud() throws Exception {
		AppServer server = server();
		try {
			AppHost host = new AppHost();
			host.launch();
			if (host.dialog() != null) host.tap("No");
			host.fix(44.43, 26.10);
			assertTrue(host.tap("Near"));
			for (int i = 0; i < 8 && host.find(host.screen(), "Quick") == null; i++) host.fix(44.43, 26.10);
			assertTrue(host.text(), host.tap("Quick"));
			// the location lookup shows the hud for a while; the hudless reload ends with none
			for (int i = 0; i < 8 && host.dialog() != null; i++) host.fix(44.43, 26.10);
			assertNull(host.text(), host.dialog());
		} finally {
			server.stop();
		}
	}
}
