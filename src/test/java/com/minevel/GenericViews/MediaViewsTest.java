/*
 * Robolectric tests open each media screen either by tapping a home row (open) or by calling p_ on
 * the bottom controller (push). They then find views by class with all and check what the shadows
 * recorded: video URIs, loaded web URLs and data, started intents and log lines. Image loading is
 * measured by loadedImages. Gestures are sent as raw MotionEvents and followed by an idle main
 * looper and a drawn frame, so scrolling has taken effect before the asserts. Scan results arrive
 * through MainActivity.onActivityResult with request code 0, matching the request that the scan
 * screen starts.
 */
package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.minevel.Dolphin.R;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PageControl;
import com.minevel.Views.PhotoGalleryView;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Photo gallery, cover flow, web and code-scan screens, opened from the home list of the pages in
 * src/test/resources/mediaviews; a page over a background video, and a page whose row calls its
 * script function.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewsTest {

	private AppServer server;
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		server = host.start("src/test/resources/mediaviews");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Returns the top of viewStack, the controller that the tapped row pushed, after the looper
	 * has run for a simulated second.
	 */
	private GenericViewController open(String row) {
		assertTrue(host.text(), host.tap(row));
		// Lets the frames that lay the new screen out run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MainActivity activity = (MainActivity) host.current();
		return activity.viewStack.get(activity.viewStack.size() - 1);
	}

	private boolean shows(String text) {
		return host.find(host.screen(), text) != null;
	}

	/** The views of the class under root, in drawing order. */
	@SuppressWarnings("unchecked")
	private static <T extends View> ArrayList<T> all(View root, Class<T> cls, ArrayList<T> found) {
		// A match is added before its children are visited, and children are visited in index
		// order.
		if (cls.isInstance(root)) found.add((T) root);
		// The instanceof test in the loop condition ends the loop at once for a plain view.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), cls, found);
		return found;
	}

	/**
	 * Counts image views with id R.id.image whose imageProcessed tag equals "1"; for example,
	 * three grid cells with loaded images give 3.
	 */
	private static int loadedImages(View root) {
		int n = 0;
		for (ImageView image : all(root, ImageView.class, new ArrayList<ImageView>())) {
			// equals is called on the literal, so a view with no tag simply does not count.
			if (image.getId() == R.id.image && "1".equals(image.getTag(R.id.imageProcessed))) n++;
		}
		return n;
	}

	/** Opens the page as the top screen, as a row's p_ does. */
	private GenericViewController push(String page) {
		MainActivity activity = (MainActivity) host.current();
		// p_ on index 0 pushes the page, and settle lets it lay out before the top is read.
		activity.viewStack.get(0).p_(new ArrayList<String>(Arrays.asList(page)));
		host.settle();
		return activity.viewStack.get(activity.viewStack.size() - 1);
	}

	@Test
	public void pageWithABackgroundVideoAndNoColourShows() {
		GenericViewController page = push("video.xml");
		assertTrue(host.text(), shows("Over the video"));
		VideoView video = all(page, VideoView.class, new ArrayList<VideoView>()).get(0);
		// The page's video is set to the server's address on port 8089 plus the page's path; the
		// page has no colour set and must still show.
		assertEquals("http://127.0.0.1:8089/d/clip.mp4", shadowOf(video).getVideoURIString());
	}

	@Test
	public void pageFunctionCalledWithAStoredValueNeverSavedGetsAnEmptyOne() {
		push("script.xml");
		assertTrue(host.tap("Call"));
		boolean called = false;
		// |= keeps called true once any line under tag Minevel matches, so the order and other log
		// lines do not matter.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Minevel")) called |= item.msg.equals("Calling function: greet('')");
		assertTrue(called);
	}

	@Test
	public void galleryGridShowsImagesAndTapRunsTheAction() {
		PhotoGalleryViewController gallery = (PhotoGalleryViewController) open("Grid");
		GridView grid = all(gallery, GridView.class, new ArrayList<GridView>()).get(0);
		assertEquals(3, grid.getCount());
		assertTrue(host.text(), shows("Red") && shows("Blue") && shows("Clock"));
		assertEquals(host.text(), 3, loadedImages(grid));

		((View) host.find(grid, "Blue").getParent().getParent()).performClick();
		host.settle();
		assertEquals(1, gallery.selectedItem);
		assertTrue(host.text(), shows("Blue tapped"));
	}

	@Test
	public void pagedGalleryShowsPagesWithDotsAndSwipesToTheNext() {
		PhotoGalleryViewController gallery = (PhotoGalleryViewController) open("Pages");
		PhotoGalleryView pages = all(gallery, PhotoGalleryView.class, new ArrayList<PhotoGalleryView>()).get(0);
		PageControl dots = all(gallery, PageControl.class, new ArrayList<PageControl>()).get(0);
		assertEquals(3, pages.getChildCount());
		// Three children but only two dots.
		assertEquals(2, dots.getChildCount());
		// Cell 0's image is loaded when cell 1 binds.
		assertEquals(host.text(), 3, loadedImages(pages));
		// Child 2's left edge equals the view's width, so it sits one screen to the right.
		assertEquals(pages.getWidth(), pages.getChildAt(2).getLeft());

		// The first dot's background is kept as the selected look; after the swipe the second dot
		// must hold that same Drawable instance.
		Drawable selected = dots.getChildAt(0).getBackground();
		// A drag from 80% to 10% of the width, leftwards, must scroll exactly one width.
		swipe(pages, 0.8f, 0.1f);
		assertEquals(pages.getWidth(), pages.getScrollX());
		assertSame(selected, dots.getChildAt(1).getBackground());

		// Child 2 is the page now in view, and its click runs the Clock action.
		pages.getChildAt(2).performClick();
		host.settle();
		assertTrue(host.text(), shows("Clock tapped"));
	}

	private void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Move and up share the end x; with a 480-pixel-wide view and 0.8 to 0.1, the events go at
		// 384, 48 and 48.
		float[] xs = {fromX * view.getWidth(), toX * view.getWidth(), toX * view.getWidth()};
		// Event times step by 10 ms from the same down time.
		for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, actions[i], xs[i], y, 0));
		// A frame drawn once the page animation has had its time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View root = view.getRootView();
		// The frame is drawn into an off-screen bitmap the size of the root view.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void coverFlowRunsOnlyTheCentredCoversAction() {
		CoverFlowController covers = (CoverFlowController) open("Covers");
		Gallery flow = all(covers, Gallery.class, new ArrayList<Gallery>()).get(0);
		assertTrue(flow.getChildCount() > 0);
		ImageView first = (ImageView) flow.getChildAt(0);
		assertNotNull(host.text(), first.getDrawable());

		flow.performItemClick(flow.getChildAt(1), 1, 1);
		host.settle();
		// No dialog after the click on position 1 shows that the cover that is not centred ran
		// nothing.
		assertNull(host.dialog());
		flow.performItemClick(first, 0, 0);
		host.settle();
		assertTrue(host.text(), shows("Red cover"));
	}

	private WebView webView(String row) {
		// Takes the first WebView under the screen that the row opened.
		WebView web = all(open(row), WebView.class, new ArrayList<WebView>()).get(0);
		return web;
	}

	@Test
	public void webPageLoadsItsThreeModesAndLinksRunActions() {
		WebView web = webView("Web url");
		// The space in the asset's file name arrives encoded as %20.
		assertEquals("file:///android_asset/localwebview/page%20one.html", shadowOf(web).getLastLoadedUrl());
		// Links in the minevel-act scheme are handed to the client's shouldOverrideUrlLoading;
		// alert_ with query Linked shows that text.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "minevel-act://alert_?Linked");
		host.settle();
		assertTrue(host.text(), shows("Linked"));
		host.back();
		// Page events carry the server's data and a form's values as JavaScript strings.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "minevel-act://getdata_?data.txt");
		host.settle();
		// In the last loaded URL, the server text's quotes come out as \" and its newline as \n.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("evObj.data=\"It's \\\"quoted\\\"\\nsecond line\"; "));
		UtilitiesClass.putDataToGID("w1", "note", "Ann's\nnote");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "minevel-act://getform_?w1");
		// The apostrophe in the stored note stays as it is, while the newline is escaped.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("evObj.note=\"Ann's\\nnote\";"));
		// Back on a full-screen video hands the video back to the page.
		boolean[] hidden = {false};
		// The callback sets hidden[0], so the test can tell that the page was handed the video
		// back.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(web.getContext()), () -> hidden[0] = true);
		// Back is pressed on the top dialog, the one open after onShowCustomView.
		host.dialog().onBackPressed();
		host.settle();
		assertTrue(hidden[0]);
		// Sharing the page (no "show" set) offers the share dialog.
		((WebViewController) web.getParent()).share(null);
		host.settle();
		assertNotNull(host.dialog());
		host.back();
		// Two backs: one for the share dialog and one for the web screen.
		host.back();

		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView("Web htmlc")).getLastLoadDataWithBaseURL();
		// With htmlc the inline HTML is loaded with the localwebview asset folder as its base URL,
		// so relative links resolve there.
		assertEquals("file:///android_asset/localwebview/", data.baseUrl);
		assertEquals("<p>Inline page</p>", data.data);
		host.back();

		data = shadowOf(webView("Web content")).getLastLoadDataWithBaseURL();
		// The content mode wraps the story, with its title as an h1 of class appc-title followed
		// by its text.
		assertTrue(data.data, data.data.contains("<h1 class='appc-title'>Story</h1>") && data.data.contains("<p>Story text</p>"));
		// Without font-size buttons the content keeps its own font sizes.
		assertFalse(data.data, data.data.contains("old-font-size"));
	}

	@Test
	public void scanResultsCallOpenOrShow() {
		GenericViewController scan = open("Scan");
		// Opening the scan screen registers it in GlobalSettings.codeScanActivity.
		assertSame(scan, GlobalSettings.codeScanActivity);
		MainActivity activity = (MainActivity) host.current();
		// configureChild starts the ZXing scan intent for a result with request code 0, the code
		// the results below are delivered with.
		scan.configureChild();
		ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
		assertEquals(0, scanner.requestCode);

		// A tel: result starts ACTION_CALL with that same URI as its data.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "tel:123"));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:123", call.getDataString());

		// For a urlto: result, the part after Title: is the URL, which opens with ACTION_VIEW.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "urlto:Title:http://example.com/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());

		// Any other text is shown on screen as it is.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Just text"));
		host.settle();
		assertTrue(host.text(), shows("Just text"));
	}
}
