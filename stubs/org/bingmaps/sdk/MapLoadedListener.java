// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.MapLoadedListener.
package org.bingmaps.sdk;

/**
 * Told when the map has loaded.
 */
public interface MapLoadedListener
{
	/** The map page has loaded. */
	void onAvailableChecked();
}
