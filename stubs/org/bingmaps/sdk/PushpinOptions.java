// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.PushpinOptions.
package org.bingmaps.sdk;

/**
 * How a pushpin looks.
 */
public class PushpinOptions
{
	/** The pin image's URL. */
	public String Icon;
	/** The pin's size in pixels. */
	public int Width, Height;
}
