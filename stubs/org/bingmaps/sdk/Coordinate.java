// Stand-in for the Bing Maps Android SDK's org.bingmaps.sdk.Coordinate.
package org.bingmaps.sdk;

/**
 * A latitude and longitude in degrees.
 */
public class Coordinate
{
	public double Latitude;
	public double Longitude;

	/** The point at latitude, longitude. */
	public Coordinate(double latitude, double longitude)
	{
		this.Latitude = latitude;
		this.Longitude = longitude;
	}
}
