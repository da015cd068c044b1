// Stand-in for Google Analytics' com.google.android.apps.analytics.GoogleAnalyticsTracker: it
// records the session and the page views it is given in its public fields and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Page view tracking.
 */
public class GoogleAnalyticsTracker
{
	private static GoogleAnalyticsTracker instance;

	/** The account of the running session; null when none runs. */
	public String accountId;
	/** Seconds between dispatches, as given. */
	public int dispatchPeriod;
	/** Pages tracked, oldest first. */
	public final List<String> pageViews = new ArrayList<String>();

	/** The one tracker. */
	public static GoogleAnalyticsTracker getInstance()
	{
		if (instance == null)
		{
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/** Starts a session for accountId. */
	public void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
		this.accountId = accountId;
		this.dispatchPeriod = dispatchPeriod;
	}

	/** Tracks a view of page. */
	public void trackPageView(String page)
	{
		this.pageViews.add(page);
	}

	/** Ends the session. */
	public void stopSession()
	{
		this.accountId = null;
	}
}
