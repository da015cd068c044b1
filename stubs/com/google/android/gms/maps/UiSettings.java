// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the stand-in map shows no zoom
// controls and pans or zooms only by camera updates, so the settings change nothing.
package com.google.android.gms.maps;

/**
 * The map's controls and gestures.
 */
public class UiSettings
{
	/** Zoom buttons on or off. */
	public void setZoomControlsEnabled(boolean enabled)
	{
	}

	/** Pinch zoom on or off. */
	public void setZoomGesturesEnabled(boolean enabled)
	{
	}

	/** Panning on or off. */
	public void setScrollGesturesEnabled(boolean enabled)
	{
	}
}
