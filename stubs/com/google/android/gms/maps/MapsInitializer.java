// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer: the map stand-in needs
// no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/**
 * Prepares the maps classes.
 */
public class MapsInitializer
{
	/** Nothing to prepare for the stand-in. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException
	{
	}
}
