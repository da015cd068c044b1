// Stand-in for the Flurry analytics agent com.flurry.android.FlurryAgent: it records what it is
// given in its public fields and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics sessions, page views and events.
 */
public final class FlurryAgent
{
	/** Whether events are logged. */
	public static boolean logEvents;
	/** The user's age and gender (1 male, 0 other) as given. */
	public static int age;
	public static byte gender;
	/** The API key of the running session; null when none runs. */
	public static String sessionKey;
	/** Page views counted. */
	public static int pageViews;
	/** Events logged, oldest first. */
	public static final List<String> events = new ArrayList<String>();

	/** Sets whether events are logged. */
	public static void setLogEvents(boolean logEvents)
	{
		FlurryAgent.logEvents = logEvents;
	}

	/** Sets the user's age. */
	public static void setAge(int age)
	{
		FlurryAgent.age = age;
	}

	/** Sets the user's gender. */
	public static void setGender(byte gender)
	{
		FlurryAgent.gender = gender;
	}

	/** Starts a session for apiKey. */
	public static void onStartSession(Context context, String apiKey)
	{
		sessionKey = apiKey;
	}

	/** Ends the session. */
	public static void onEndSession(Context context)
	{
		sessionKey = null;
	}

	/** Counts a page view. */
	public static void onPageView()
	{
		pageViews++;
	}

	/** Logs event. */
	public static void logEvent(String event)
	{
		events.add(event);
	}
}
