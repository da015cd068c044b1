// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: a marker image;
// the stand-in map draws every marker as a plain shape, so it holds nothing.
package com.google.android.gms.maps.model;

/**
 * A marker image.
 */
public final class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
