/*
 * Handles a fired local alarm: it wakes the device, tells the user and deletes the fired entry
 * from its stored list. If the app is active it shows an alert dialog with the message; otherwise
 * it posts a system notification whose tap broadcasts to AppStarter. It then loads the stored
 * LocalNotification list, chosen by the "reminder" extra, removes the entry whose uid matches, and
 * saves the list back. The wake lock is taken before this work and released after it.
 */
package com.minevel.LocalPushNotifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.WakeLocker;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent) 
	{ 
		// Get coded notification arguments.
		
	    Bundle extras = intent.getExtras();
	    // alarm_message and uid come from the intent that armed the alarm; AlarmSetter puts both
	    // but no "reminder" extra, so its alarms are looked up in appc_notifs below.
	    String alarmMessage = extras.getString("alarm_message");
	    String codedUID = extras.getString("uid");
		
		// Wake up device.
		
		WakeLocker.acquire(context);
		
		// Check App state to decide what warning format to display.
		
		AppState currentAppState = ACoreServices.checkAppState(context);
		
		// While the app is active, a dialog on the current view's activity takes the place of the
		// system notification.
		if(currentAppState.getState() == AppState.ACTIVE)
		{
			AlertDialog alert = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
			alert.setMessage(alarmMessage);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener()
			{
				// Left empty: the positive button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			
			// The message and button views are looked up after show(), because the dialog builds
			// them when it is shown.
			alert.show();
			
			((TextView)alert.findViewById(android.R.id.message)).setTypeface(UtilitiesClass.fontNamed("default"));
			((TextView)alert.findViewById(android.R.id.button1)).setTypeface(UtilitiesClass.fontNamed("default"));
		}
		else
		{
			try {
			    int icon = R.drawable.icon;
			    CharSequence tickerText = alarmMessage;
			    NotificationCompat.Builder mBuilder;
				// The millisecond clock, cut to int, is both the request code and the notification
				// id, so each alarm posts its own notification instead of replacing the previous
				// one.
				int notificationId = (int)System.currentTimeMillis();
				// Tapping the notification broadcasts to AppStarter, which brings the app forward
				// or launches it.
				Intent startIntent = new Intent(context, AppStarter.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			    Context applicationContext = context.getApplicationContext();

				NotificationManager mNotificationManager =
				    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				mBuilder =
				        new NotificationCompat.Builder(applicationContext)
								.setDefaults(Notification.DEFAULT_ALL)
								.setAutoCancel(true)
							    .setWhen(System.currentTimeMillis())
				                .setSmallIcon(icon)
				                .setTicker(tickerText)
								.setContentTitle(applicationContext.getPackageManager().getApplicationInfo(context.getPackageName(), 0).loadLabel(applicationContext.getPackageManager()).toString())
				                .setContentText(alarmMessage)

		        		.setContentIntent(pendingIntent);
			    Notification notification = mBuilder.getNotification();
			    // From API 26 a notification needs a channel, so the compat notification is
			    // rebuilt with one.
			    if (android.os.Build.VERSION.SDK_INT >= 26) notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(com.minevel.Utilities.NotificationManager.channel(context)).build();
			    mNotificationManager.notify(notificationId, notification);

			} catch (PackageManager.NameNotFoundException e) {
			}
		        
			
		}
        
        
        // A local reminder says so; the stored list that holds this alarm is the local reminders'
        // or the general notifications'.
        boolean fromLocalReminders = extras.getBoolean("reminder");
		
		// Decode notifications and remove the one that fired.
        
		try { 			
			String settingsToUse;
			if(fromLocalReminders)
				settingsToUse = "appc_localreminders";
			else
				settingsToUse = "appc_notifs";
			
	       	// Null when nothing is stored under the key; then nothing is removed.
	       	ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences(settingsToUse, null);  
	       	
       	    if(notifs != null)
       		{
       	    	boolean removed = false;
       	    	
		   		for(int i=0;i<notifs.size();i++)
		   		{
		   			LCSNotifications.LocalNotification aNotif = notifs.get(i);
		   			
		   			// Only the first entry with this uid is removed; the break ends the loop right
		   			// after the list changes.
		   			if(aNotif.uid.equals(codedUID))
		   			{
		   				notifs.remove(aNotif);
		   				removed = true;
		   				break;
		   			}
		   		}
		   		
		   		// Only store the list again when something was removed.
		   		if(removed)
		   		{
		   			try {
		   				// A failed save is ignored, which leaves the fired entry in storage.
		   				ACoreServices.addToSharedPreferences(settingsToUse, notifs);
		   			} catch(Exception e) {
		   			}
		   		}
		   			        		
			}	        		
		}
		catch(Exception e)
		{
			// Errors here, such as a stored entry with a null uid, are only logged, and the wake
			// lock is still released below.
			DebugClass.Log("Notifications Parsed Elements Error: "+e.getMessage());
		}
		
		// Release device.
				
		WakeLocker.release();
	}
}
