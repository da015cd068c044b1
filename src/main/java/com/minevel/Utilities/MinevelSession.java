package com.minevel.Utilities;

import android.content.Context;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.AnalyticsService;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;

/**
 * One visit to the app: when it started and ended and the pages (view avis) it showed. When the
 * app is left, AnalyticsService posts it to the app's server.
 */
public class MinevelSession {

	private long sessionStart = System.currentTimeMillis() / 1000;
	private final ArrayList<String> pages = new ArrayList<String>();
	private boolean running = true;

	/**
	 * Records a page shown in this session.
	 */
	public void addPages(String avi) {
		pages.add(avi);
	}

	/**
	 * Starts a new session when the app comes back after it was left.
	 */
	public void doOnResume() {
		if (!running) {
			sessionStart = System.currentTimeMillis() / 1000;
			pages.clear();
			running = true;
		}
	}

	/**
	 * Ends the session and hands it to AnalyticsService: app id, the pages (comma separated),
	 * their count, start and end (epoch seconds) and the server's xurl, all as Strings. A session
	 * already ended is not sent again.
	 */
	public void doxActionOnExit() {
		if (!running) {
			return;
		}
		running = false;
		Context context = ACoreServices.getContext();
		Intent intent = new Intent(context, AnalyticsService.class);
		intent.putExtra("appId", ACoreServices.getAppID());
		intent.putExtra("pages", UtilitiesClass.implode(pages, ","));
		intent.putExtra("page_count", "" + pages.size());
		intent.putExtra("session_start", "" + sessionStart);
		intent.putExtra("session_end", "" + System.currentTimeMillis() / 1000);
		intent.putExtra("xurl", GlobalSettings.xUrl);
		context.startService(intent);
	}
}
