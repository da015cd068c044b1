// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// map stand-in is always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Play services availability.
 */
public class GooglePlayServicesUtil
{
	/** Always ConnectionResult.SUCCESS. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/** An alert telling the user that Play services are not usable (errorCode). */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ").").create();
	}
}
