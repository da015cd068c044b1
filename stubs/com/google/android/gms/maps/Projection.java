// Stand-in for Google Maps' com.google.android.gms.maps.Projection: the region the stand-in map
// shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps between the screen and the earth.
 */
public class Projection
{
	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion)
	{
		this.visibleRegion = visibleRegion;
	}

	/** The region the map shows. */
	public VisibleRegion getVisibleRegion()
	{
		return this.visibleRegion;
	}
}
