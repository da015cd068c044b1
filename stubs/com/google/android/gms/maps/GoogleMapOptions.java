// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions: the stand-in map has no
// compass or gestures, so the options only chain.
package com.google.android.gms.maps;

/**
 * Options for a new MapView.
 */
public class GoogleMapOptions
{
	/** Compass on or off. */
	public GoogleMapOptions compassEnabled(boolean enabled)
	{
		return this;
	}

	/** Rotate gestures on or off. */
	public GoogleMapOptions rotateGesturesEnabled(boolean enabled)
	{
		return this;
	}

	/** Tilt gestures on or off. */
	public GoogleMapOptions tiltGesturesEnabled(boolean enabled)
	{
		return this;
	}
}
