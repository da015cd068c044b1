package com.minevel.Utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.LocalPushNotifications.AppStarter;

/**
 * Sends the app's own notifications: a message shown at once goes the way of a fired local
 * reminder (AlarmReceiver: a dialog when the app is in front, a notification behind).
 */
public class NotificationManager {

	private static final String CHANNEL = "minevel";
	private static NotificationManager instance;

	public static NotificationManager getInstance() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * Shows the message now, as a local notification.
	 */
	public void send(String message) {
		Context context = ACoreServices.getContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarm_message", message);
		// No stored notification has an empty uid, so AlarmReceiver removes none.
		intent.putExtra("uid", "");
		context.sendBroadcast(intent);
	}

	/**
	 * The id of the app's notification channel, which it creates first (Android 8 and later
	 * show no notification without one).
	 */
	public static String channel(Context context) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.createNotificationChannel(new NotificationChannel(CHANNEL, label, android.app.NotificationManager.IMPORTANCE_DEFAULT));
		return CHANNEL;
	}

	/**
	 * A builder for a notification on the app's channel, with the app's icon, its label as title
	 * and the text; a tap brings the app to the front (AppStarter).
	 */
	public static Notification.Builder builder(Context context, String text) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel(context))
				: new Notification.Builder(context);
		PendingIntent tap = PendingIntent.getBroadcast(context, 0, new Intent(context, AppStarter.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return builder.setSmallIcon(R.drawable.icon).setContentTitle(label).setContentText(text)
				.setWhen(System.currentTimeMillis()).setContentIntent(tap);
	}
}
