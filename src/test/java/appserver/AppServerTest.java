/*
 * Serves two XML files from a temporary folder through AppServer on port 18089 and points the
 * app's dispatch and x-action URLs at it, so that real DataSource and xActionManager requests
 * reach it. Each test sends a request with a Recorder as delegate, then polls with waitFor until a
 * callback sets one of the Recorder's fields. One test checks a served page and a missing one; the
 * other checks that the actions in an x-action reply are run on the sender.
 */
package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.xActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/** The server stand-in, reached through the app's own DataSource and xActionManager. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppServer server;

	/** A delegate that records what it receives and what actions run on it. */
	public static class Recorder implements DataSourceDelegate {
		/**
		 * Each field stays at its default until the matching callback runs, and waitFor stops as
		 * soon as any one is set.
		 */
		String loaded;
		boolean failed;
		ArrayList<String> marked;

		public void dataLoaded(String data) {
			loaded = data;
		}

		public void failed() {
			failed = true;
		}

		/**
		 * The ping reply names mark_ as its action, and the test expects the "::"-separated pr
		 * value as its parameters: "one::two" gives [one, two].
		 */
		public void mark_(ArrayList<String> params) {
			marked = params;
		}
	}

	@Before
	public void setUp() throws Exception {
		// ping.xml is the reply to the "ping" action that the second test posts.
		Files.writeString(new File(folder.getRoot(), "page.xml").toPath(), "<xml><cfg><title>Page</title></cfg></xml>");
		Files.writeString(new File(folder.getRoot(), "ping.xml").toPath(), "<xml><as><a>mark_</a><pr>one::two</pr></as></xml>");
		server = new AppServer(18089, folder.getRoot());
		GlobalSettings.dispatchUrl = "http://127.0.0.1:18089/d/";
		GlobalSettings.xUrl = "http://127.0.0.1:18089/x";
		GlobalSettings.cacheTimeout = 10;
		// Gives the app's networking code the Robolectric application's ConnectivityManager.
		GlobalSettings.connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@After
	public void tearDown() {
		// Frees port 18089 for the next test's setUp, which binds it again.
		server.stop();
	}

	private static void waitFor(Recorder recorder) throws InterruptedException {
		// At most 200 rounds of 20 ms, about 4 s; on timeout it returns quietly and the assertions
		// fail instead.
		for (int i = 0; i < 200 && recorder.loaded == null && !recorder.failed && recorder.marked == null; i++) {
			Thread.sleep(20);
			// Runs whatever is queued on the main looper, where the delegate may be called.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void dispatchServesThePageAndMissingOnesFail() throws Exception {
		Recorder page = new Recorder();
		DataSource.DataRequest request = new DataSource.DataRequest("page.xml");
		request.delegate = page;
		request.hud = DataSource.APSHudType.kAPSHudTypeNone;
		DataSource.getInstance().GetData(request);
		waitFor(page);
		assertTrue(page.loaded.contains("<title>Page</title>"));

		Recorder missing = new Recorder();
		request = new DataSource.DataRequest("missing.xml");
		request.delegate = missing;
		request.hud = DataSource.APSHudType.kAPSHudTypeNone;
		DataSource.getInstance().GetData(request);
		waitFor(missing);
		// A missing file reaches the delegate as failed(), with dataLoaded never called.
		assertTrue(missing.failed);
		assertNull(missing.loaded);
	}

	@Test
	public void xActionReplyRunsItsActionsOnTheSender() throws Exception {
		Recorder sender = new Recorder();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "ping");
		data.put("note", "hello");
		xActionManager.getInstance().postXActionWithData(data, sender, DataSource.APSHudType.kAPSHudTypeNone);
		waitFor(sender);
		assertEquals("[one, two]", String.valueOf(sender.marked));
		// The post's other fields reach the server with the action, which records them under the
		// action's name.
		assertEquals("hello", server.received("ping").get(0).get("note"));
	}
}
