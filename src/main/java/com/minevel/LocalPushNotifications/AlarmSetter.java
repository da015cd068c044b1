/*
 * Re-arms alarms from the stored general notifications list: each stored LocalNotification becomes
 * a wake-up alarm that broadcasts its message and uid to AlarmReceiver at its fire date.
 */
package com.minevel.LocalPushNotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.Utilities.DebugClass;

import java.io.IOException;
import java.util.ArrayList;

public class AlarmSetter extends BroadcastReceiver 
{
	public void onReceive(Context context, Intent intent) 
	{
        // Decode notifications and add them.
        
		try { 			
	       	ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", null);  
	       	
       	    if(notifs != null)
       		{
		   		for(int i=0;i<notifs.size();i++)
		   		{
		   			LCSNotifications.LocalNotification aNotif = notifs.get(i);
		 
		   			// Prepare push notification.
		            
		   			Intent newIntent = new Intent(context, AlarmReceiver.class);
		            // No "reminder" extra is put, so AlarmReceiver deletes these from appc_notifs
		            // once fired.
		            newIntent.putExtra("alarm_message", aNotif.alertBody);
		            newIntent.putExtra("uid", aNotif.uid);
		            
		            // The uid parsed as int is the request code, so re-running replaces each alarm
		            // instead of adding a second one; a non-numeric uid throws, and the catch
		            // stops arming the remaining entries.
		            PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(aNotif.uid), newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		            // Execute push notification.
		            
		            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		           	// fireDate is epoch milliseconds; a date already past fires at once.
		           	alarmManager.set(AlarmManager.RTC_WAKEUP, aNotif.fireDate.longValue(), sender);
		   		}
		   		        		
			}	        		
		}
		catch(Exception e)
		{
			DebugClass.Log("Notifications Parsed Elements Error: "+e.getMessage());
		}
    }
}
