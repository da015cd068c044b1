// Stand-in for Google Play services' GooglePlayServicesNotAvailableException, which
// MapsInitializer.initialize declares.
package com.google.android.gms.common;

/**
 * Thrown when Play services are missing.
 */
public class GooglePlayServicesNotAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;
}
