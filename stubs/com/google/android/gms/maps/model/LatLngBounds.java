// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds: a latitude and
// longitude box.
package com.google.android.gms.maps.model;

/**
 * The box between a south-west and a north-east corner.
 */
public final class LatLngBounds
{
	/** South-west corner. */
	public final LatLng southwest;
	/** North-east corner. */
	public final LatLng northeast;

	/** The box between southwest and northeast. */
	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** True when point lies in the box (a box may cross the 180th meridian). */
	public boolean contains(LatLng point)
	{
		boolean inLatitude = point.latitude >= this.southwest.latitude && point.latitude <= this.northeast.latitude;
		if (this.southwest.longitude <= this.northeast.longitude)
		{
			return inLatitude && point.longitude >= this.southwest.longitude && point.longitude <= this.northeast.longitude;
		}
		return inLatitude && (point.longitude >= this.southwest.longitude || point.longitude <= this.northeast.longitude);
	}
}
