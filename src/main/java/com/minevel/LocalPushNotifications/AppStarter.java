package com.minevel.LocalPushNotifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;

public class AppStarter extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Check for App-state.
		
		Intent startIntent;		
		
		AppState currentAppState = ACoreServices.checkAppState(context);
		
		// Run App according its last state. 
		
		if(currentAppState.getState() != AppState.CLOSED)
		{
	        startIntent = new Intent();
	        startIntent.setComponent(currentAppState.getTopActivity());
		}
		else // Init App.
		{
			// Retrieve the entry point of the application proper.
			
			startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
		}		 
		
		// Reuse the top activity and execute App action.
		
		startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A unique action makes each intent distinct, so the fixed request code 1 never reuses an
		// older PendingIntent.
		startIntent.setAction(Long.toString(System.currentTimeMillis()));
		
		try
		{
		    PendingIntent.getActivity(context, 1, startIntent,
		            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
		}
		catch(PendingIntent.CanceledException e)
		{
		}	
	}
}
