/*
 * Supplies a stable per-install device identifier, stored in the encrypted preferences, and keeps
 * a static delegate for API callbacks. ACoreServices.init calls deviceIdentifier once and caches
 * the result.
 */
package com.minevel.CoreServices;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

public class APSUtilities {
	
	private static APSUtilitiesDelegate delegate;
	
	/**
	 * Returns the saved "audid" if one exists. Otherwise it takes the system ANDROID_ID, swaps it
	 * for a random value when it is null, equal to the listed fixed string or shorter than 15
	 * characters, and saves the result so that every later call returns the same id.
	 */
	public static String deviceIdentifier(Context context) 
	{
        String audid = (String) ACoreServices.getFromSharedPreferences("audid", "");
        if (audid.equals("")) 
		{
    		String uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(uniqueID == null || uniqueID.equals("9774d56d682e549c") || uniqueID.length() < 15) 
            {
                SecureRandom sr = new SecureRandom();
                // A random 64-bit value printed in hex has up to 16 digits, and fewer when its
                // leading bits are zero.
                uniqueID = (new BigInteger(64,sr)).toString(16);
            }
            ACoreServices.addToSharedPreferences("audid", uniqueID);
            audid = uniqueID;
        }

        return audid;
    }
	
	public static void setDelegate(APSUtilitiesDelegate del) 
	{
		delegate = del;
	}
	
	public static APSUtilitiesDelegate getDelegate() 
	{
		return delegate;
	}
	
	public static String callApiFunction(String urlstr, HashMap<String,Object> serviceData)
	{
		return null;
	}

}
