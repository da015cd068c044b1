// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public class CameraUpdateFactory
{
	/** A move centring latLng at zoom. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
	}

	/** A move to position. */
	public static CameraUpdate newCameraPosition(CameraPosition position)
	{
		return new CameraUpdate(position);
	}
}
