/*
 * Opens VimeoPlayer with a link and checks the address its WebView loads. A channel link ending in
 * a video id becomes the embedded player's page for that id, while a Vimeo page without one, here
 * /about, loads unchanged.
 */
package com.minevel.Utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A Vimeo link plays in Vimeo's embeddable player page; any other link is loaded as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class VimeoPlayerTest {

	@Test
	public void playsTheLinksVideoInTheEmbeddedPlayer() {
		assertEquals("https://player.vimeo.com/video/76979871", loaded("https://vimeo.com/channels/staffpicks/76979871"));
		assertEquals("https://vimeo.com/about", loaded("https://vimeo.com/about"));
	}

	private static String loaded(String link) {
		// setup takes the activity through create, start and resume; the WebView is expected as
		// the content frame's first child, and its shadow reports the last address loaded.
		VimeoPlayer player = Robolectric.buildActivity(VimeoPlayer.class, new Intent().putExtra("videoLink", link)).setup().get();
		WebView web = (WebView) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}
}
