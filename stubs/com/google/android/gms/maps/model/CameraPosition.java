// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: the centre and zoom
// the map shows.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks.
 */
public final class CameraPosition
{
	/** The centre. */
	public final LatLng target;
	/** The zoom level (the world is 256 * 2^zoom pixels wide). */
	public final float zoom;

	private CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}

	/** A camera centred on target at zoom. */
	public static CameraPosition fromLatLngZoom(LatLng target, float zoom)
	{
		return new CameraPosition(target, zoom);
	}
}
