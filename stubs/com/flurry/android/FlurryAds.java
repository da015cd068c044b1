// Stand-in for Flurry's ad service com.flurry.android.FlurryAds: it records that it was set up and
// fetches nothing.
package com.flurry.android;

import android.content.Context;

/**
 * Flurry ads.
 */
public final class FlurryAds
{
	/** True once initializeAds was called. */
	public static boolean initialized;

	/** Sets up the ads. */
	public static void initializeAds(Context context)
	{
		initialized = true;
	}
}
