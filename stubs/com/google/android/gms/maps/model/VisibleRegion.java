// Stand-in for Google Maps' com.google.android.gms.maps.model.VisibleRegion: the box the map
// shows.
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map shows.
 */
public final class VisibleRegion
{
	/** The shown box. */
	public final LatLngBounds latLngBounds;

	/** The region shown as latLngBounds. */
	public VisibleRegion(LatLngBounds latLngBounds)
	{
		this.latLngBounds = latLngBounds;
	}
}
