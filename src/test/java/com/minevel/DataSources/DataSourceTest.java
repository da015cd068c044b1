/*
 * Tests page loading through DataSource and its SQLite cache, plus XMLGetter's parsing. fetch
 * sends a DataRequest with a Recorder delegate and polls the main looper until the Recorder logs
 * an event. answer starts a one-shot raw HTTP server on a free port that records the request and
 * sends a fixed reply. deadUrl gives a port with nothing listening. With these, the tests cover
 * the order asset, then fresh cache, then stale cache on failure; the multipart body of a post
 * with an image; failure on a truncated reply; no caching on no-store; cache keys by request data;
 * and the parsed page.
 */
package com.minevel.DataSources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
		/**
		 * Events are kept in arrival order, so a test can check that exactly one callback ran.
		 */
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
		return fetch(resource, null);
	}

	/**
	 * A local URL whose server answers one request with this raw reply, then closes; the request it
	 * got (headers and body) goes into received.
	 */
	private static String answer(final String reply, final StringBuilder received) throws Exception {
		// Port 0 lets the system pick a free port; the URL returned below carries it.
		final ServerSocket socket = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket client = socket.accept();
					InputStream in = client.getInputStream();
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					int length = -1;
					// length stays -1 until the header block ends, then becomes header size plus
					// Content-Length; the loop stops when that many bytes have been read or the
					// stream ends.
					while (length < 0 || request.size() < length) {
						int c = in.read();
						if (c < 0) break;
						request.write(c);
						String head = request.toString("ISO-8859-1");
						if (length < 0 && head.endsWith("\r\n\r\n")) {
							int at = head.toLowerCase().indexOf("content-length:");
							// The 15 skips "content-length:"; for example, a 120-byte head with
							// "Content-Length: 45" stops reading at 165 bytes, and a head with no
							// such header stops right after its blank line.
							length = head.length() + (at < 0 ? 0 : Integer.parseInt(head.substring(at + 15, head.indexOf("\r\n", at)).trim()));
						}
					}
					// The request is recorded before the reply is written, so it is in place by
					// the time the delegate hears back.
					synchronized (received) { received.append(request.toString("ISO-8859-1")); }
					client.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
					client.close();
					socket.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
		// The path is always /page.xml; the server ignores the path it is sent.
		return "http://127.0.0.1:" + socket.getLocalPort() + "/page.xml";
	}

	/** Runs one request with this data and waits until its delegate has been called. */
	private static Recorder fetch(String resource, HashMap<String, Object> data) throws Exception {
		Recorder recorder = new Recorder();
		DataSource.DataRequest request = new DataSource.DataRequest(resource);
		request.hud = DataSource.APSHudType.kAPSHudTypeNone;
		request.data = data;
		request.delegate = recorder;
		DataSource.getInstance().GetData(request);
		// Gives up after 20 s and returns whatever was recorded, an empty list if no callback ran.
		long end = System.currentTimeMillis() + 20000;
		while (recorder.events.isEmpty() && System.currentTimeMillis() < end) {
			// Delegate callbacks queued on the main looper only run when it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return recorder;
	}

	/** A local URL that refuses connections. */
	private static String deadUrl(String path) throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// Closing the socket right after binding leaves the port unused, so connections to it are
		// refused.
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/" + path;
	}

	@Test
	public void servesAssetThenCacheThenStaleCacheWhenOffline() throws Exception {
		// Starts with a nonzero timeout so the copy cached by the first fetch is still fresh.
		GlobalSettings.cacheTimeout = 5;
		String asset = "main.xml";
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();

		// The first fetch serves the bundled asset and also stores it, which the next line checks.
		assertEquals(Arrays.asList("loaded:" + text), fetch(asset).events);
		assertEquals(text, CacheManager.getInstace().hasCacheFor(asset, null));

		// A fresh cached copy is served instead of the asset.
		CacheManager.getInstace().updateFromCache(asset, null, "<par>cached</par>");
		assertEquals(Arrays.asList("loaded:<par>cached</par>"), fetch(asset).events);

		// Expired entries are not fresh, but a failed fetch still falls back to them.
		GlobalSettings.cacheTimeout = 0;
		String url = deadUrl("page.xml");
		HashMap<String, Object> none = null;
		// With a timeout of 0 the entry is expired at once: hasCacheFor gives null, yet the failed
		// fetch below still falls back to it.
		CacheManager.getInstace().updateFromCache(url, none, "<par>stale</par>");
		assertEquals(null, CacheManager.getInstace().hasCacheFor(url, none));
		assertEquals(Arrays.asList("loaded:<par>stale</par>"), fetch(url).events);

		// Nothing stored: the delegate is told the request failed.
		assertEquals(Arrays.asList("failed"), fetch(deadUrl("other.xml")).events);
	}

	@Test
	public void postedImageAndFieldsAreOneWholeMultipartForm() throws Exception {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("name", "Ann");
		data.put("image", new byte[] { 1, 2, 3 });
		StringBuilder received = new StringBuilder();
		// The 13 matches "<par>ok</par>", so the client reads the whole body.
		fetch(answer("HTTP/1.1 200 OK\r\nContent-Length: 13\r\n\r\n<par>ok</par>", received), data);
		// Everything after the first blank line is the posted body.
		String body = received.substring(received.indexOf("\r\n\r\n") + 4);
		// as a server reads it: the parts between the opening boundary and the closing delimiter
		String close = "\r\n--0xKhTmLbOuNdArY--\r\n";
		assertTrue(body, body.startsWith("--0xKhTmLbOuNdArY\r\n") && body.endsWith(close));
		ArrayList<String> names = new ArrayList<String>();
		// The 19 skips the opening "--" + 15-character boundary + CRLF; the rest is split on the
		// delimiter between parts.
		for (String part : body.substring(19, body.indexOf(close)).split("\r\n--0xKhTmLbOuNdArY\r\n")) {
			// Keeps only the name="..." value from each part's header lines.
			names.add(part.substring(0, part.indexOf("\r\n\r\n")).replaceFirst("(?s).*? name=\"([^\"]*)\".*", "$1"));
		}
		// Besides the two posted fields, the form must also carry timestamp, platform and os.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("name", "image", "timestamp", "platform", "os")));
	}

	@Test
	public void replyCutShortFailsAndReplyMarkedNoStoreIsNotCached() throws Exception {
		GlobalSettings.cacheTimeout = 5;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("q", "x");
		// The chunk header 40 (hex) promises 64 bytes, but only 9 arrive before the connection
		// closes, and this truncated reply must fail.
		String cut = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n<par>half";
		assertEquals(Arrays.asList("failed"), fetch(answer(cut, new StringBuilder()), data).events);

		// Content-Length 14 matches "<par>now</par>".
		String noStore = "HTTP/1.1 200 OK\r\nCache-Control: private, no-store\r\nContent-Length: 14\r\n\r\n<par>now</par>";
		String url = answer(noStore, new StringBuilder());
		HashMap<String, Object> none = null;
		assertEquals(Arrays.asList("loaded:<par>now</par>"), fetch(url, none).events);
		// A reply sent with no-store is delivered but leaves no cache entry for its URL.
		assertNull(CacheManager.getInstace().hasCacheFor(url, none));
	}

	@Test
	public void cacheKeepsEntriesApartByRequestData() {
		GlobalSettings.cacheTimeout = 5;
		HashMap<String, Object> a = new HashMap<String, Object>();
		a.put("id", "1");
		a.put("q", "x");
		// b is a copy of a differing only in id, so only the request data tells the two entries
		// apart.
		HashMap<String, Object> b = new HashMap<String, Object>(a);
		b.put("id", "2");
		CacheManager.getInstace().updateFromCache("list.xml", a, "one");
		CacheManager.getInstace().updateFromCache("list.xml", b, "two");
		// A new map with equal contents finds a's entry, so lookups go by the data's contents, not
		// by the map object.
		assertEquals("one", CacheManager.getInstace().hasCacheFor("list.xml", new HashMap<String, Object>(a)));
		assertEquals("two", CacheManager.getInstace().getFromCache("list.xml", b));
		// Null data matches neither entry stored with data.
		assertEquals(null, CacheManager.getInstace().getFromCache("list.xml", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parsesThePageElements() {
		String page = "<par><cfg><title>News</title><cm>aft</cm></cfg>"
				+ "<e><n>First</n><g><x>1</x></g><u>http://127.0.0.1/1</u></e><e><n>Second &amp; last</n></e></par>";
		// Each listed tag comes back as a list of maps from child tag to text, one map per
		// occurrence.
		HashMap<String, Object> parsed = new XMLGetter().XMLParse("news.xml", page, new ArrayList<String>(Arrays.asList("cfg", "e")));
		ArrayList<HashMap<String, Object>> cfg = (ArrayList<HashMap<String, Object>>) parsed.get("cfg");
		ArrayList<HashMap<String, Object>> elements = (ArrayList<HashMap<String, Object>>) parsed.get("e");
		assertEquals("News", cfg.get(0).get("title"));
		assertEquals(2, elements.size());
		assertEquals("First", elements.get(0).get("n"));
		// Entities in text are decoded: "&amp;" reads back as "&".
		assertEquals("Second & last", elements.get(1).get("n"));
		assertEquals("http://127.0.0.1/1", elements.get(0).get("u"));
	}
}
