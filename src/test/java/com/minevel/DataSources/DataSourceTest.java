package com.minevel.DataSources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.CacheManager;
import com.minevel.Utilities.XMLGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Page data as views get it: DataSource with its SQLite cache, and XMLGetter's parse of a page.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	/** Records what the request's delegate was told. */
	static class Recorder implements DataSourceDelegate {
		final ArrayList<String> events = new ArrayList<String>();
		public void dataLoaded(String xmlData) { events.add("loaded:" + xmlData); }
		public void failed() { events.add("failed"); }
	}

	@Before
	public void setUp() {
		GlobalSettings.connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		GlobalSettings.testMode = false;
	}

	/** Runs one request and waits until its delegate has been called. */
	private static Recorder fetch(String resource) throws Exception {
		Recorder recorder = new Recorder();
		DataSource.DataRequest request = new DataSource.DataRequest(resource);
		request.hud = DataSource.APSHudType.kAPSHudTypeNone;
		request.delegate = recorder;
		DataSource.getInstance().GetData(request);
		long end = System.currentTimeMillis() + 20000;
		while (recorder.events.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return recorder;
	}

	/** A local URL that refuses connections. */
	private static String deadUrl(String path) throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/" + path;
	}

	@Test
	public void servesAssetThenCacheThenStaleCacheWhenOffline() throws Exception {
		GlobalSettings.cacheTimeout = 5;
		String asset = "main.xml";
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();

		assertEquals(Arrays.asList("loaded:" + text), fetch(asset).events);
		assertEquals(text, CacheManager.getInstace().hasCacheFor(asset, null));

		// A fresh cached copy is served instead of the asset.
		CacheManager.getInstace().updateFromCache(asset, null, "<par>cached</par>");
		assertEquals(Arrays.asList("loaded:<par>cached</par>"), fetch(asset).events);

		// Expired entries are not fresh, but a failed fetch still falls back to them.
		GlobalSettings.cacheTimeout = 0;
		String url = deadUrl("page.xml");
		HashMap<String, Object> none = null;
		CacheManager.getInstace().updateFromCache(url, none, "<par>stale</par>");
		assertEquals(null, CacheManager.getInstace().hasCacheFor(url, none));
		assertEquals(Arrays.asList("loaded:<par>stale</par>"), fetch(url).events);

		// Nothing stored: the delegate is told the request failed.
		assertEquals(Arrays.asList("failed"), fetch(deadUrl("other.xml")).events);
	}

	@Test
	public void cacheKeepsEntriesApartByRequestData() {
		GlobalSettings.cacheTimeout = 5;
		HashMap<String, Object> a = new HashMap<String, Object>();
		a.put("id", "1");
		a.put("q", "x");
		HashMap<String, Object> b = new HashMap<String, Object>(a);
		b.put("id", "2");
		CacheManager.getInstace().updateFromCache("list.xml", a, "one");
		CacheManager.getInstace().updateFromCache("list.xml", b, "two");
		assertEquals("one", CacheManager.getInstace().hasCacheFor("list.xml", new HashMap<String, Object>(a)));
		assertEquals("two", CacheManager.getInstace().getFromCache("list.xml", b));
		assertEquals(null, CacheManager.getInstace().getFromCache("list.xml", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parsesThePageElements() {
		String page = "<par><cfg><title>News</title><cm>aft</cm></cfg>"
				+ "<e><n>First</n><u>http://127.0.0.1/1</u></e><e><n>Second &amp; last</n></e></par>";
		HashMap<String, Object> parsed = new XMLGetter().XMLParse("news.xml", page, new ArrayList<String>(Arrays.asList("cfg", "e")));
		ArrayList<HashMap<String, Object>> cfg = (ArrayList<HashMap<String, Object>>) parsed.get("cfg");
		ArrayList<HashMap<String, Object>> elements = (ArrayList<HashMap<String, Object>>) parsed.get("e");
		assertEquals("News", cfg.get(0).get("title"));
		assertEquals(2, elements.size());
		assertEquals("First", elements.get(0).get("n"));
		assertEquals("Second & last", elements.get(1).get("n"));
		assertEquals("http://127.0.0.1/1", elements.get(0).get("u"));
	}
}
