// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the result
// code of the availability check.
package com.google.android.gms.common;

/**
 * Result codes of a Play services connection.
 */
public class ConnectionResult
{
	/** Play services are available. */
	public static final int SUCCESS = 0;
}
