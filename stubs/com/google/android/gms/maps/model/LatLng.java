// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng: a point on the earth, equal
// to any other with the same latitude and longitude.
package com.google.android.gms.maps.model;

/**
 * A latitude and longitude in degrees.
 */
public final class LatLng
{
	/** Degrees north. */
	public final double latitude;
	/** Degrees east. */
	public final double longitude;

	/** The point at latitude, longitude. */
	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LatLng))
		{
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(this.latitude, other.latitude) == 0 && Double.compare(this.longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(this.latitude) + Double.hashCode(this.longitude);
	}

	@Override
	public String toString()
	{
		return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
	}
}
