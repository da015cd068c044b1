// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images.
 */
public class BitmapDescriptorFactory
{
	/** The default marker image. */
	public static BitmapDescriptor defaultMarker()
	{
		return new BitmapDescriptor();
	}

	/** A marker image from image. */
	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor();
	}
}
