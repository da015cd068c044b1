package com.minevel.Utilities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen player for the Vimeo link in the "videoLink" intent extra. A Vimeo page is not a
 * media file, so the video plays in Vimeo's embeddable player page, in a WebView.
 */
public class VimeoPlayer extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// The video id is the link's last path segment, e.g. 76979871 in vimeo.com/76979871.
		String link = getIntent().getStringExtra("videoLink");
		String id = Uri.parse(link).getLastPathSegment();
		webView.loadUrl(id != null && id.matches("\\d+") ? "https://player.vimeo.com/video/" + id : link);
	}

	@Override
	protected void onDestroy() {
		// Destroying the WebView stops the sound.
		webView.destroy();
		super.onDestroy();
	}
}
