/*
 * Checks local alarms through Robolectric's shadows of the alarm and notification managers, with
 * no real time passing. One test adds a reminder, fires its pending intent at once, and checks the
 * posted notification and the emptied reminder list. One starts the program on a config folder and
 * reads each scheduled alarm's day offset. One stores a notification under "appc_notifs",
 * broadcasts boot completed, and checks the alarm that is set for it. JUnit builds a new instance
 * for each test, so the two fields are set up again each time.
 */
package com.minevel.LocalPushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.Main.AppHost;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Local reminders when the app is not in front: a due reminder fires AlarmReceiver, which posts a
 * notification and drops the reminder; the config's reminders are each scheduled; a boot re-arms the stored notifications (AlarmSetter).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records every alarm the app sets, so tests can read trigger times and pending
	 * intents without waiting.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void dueReminderPostsANotification() throws Exception {
		UtilitiesClass.addLocalReminder(app, new ArrayList<String>(Arrays.asList("Come back")), new ArrayList<String>(Arrays.asList("1")));
		// Sends the earliest alarm's pending intent now rather than at its trigger time; this
		// needs at least one scheduled alarm.
		alarms.getNextScheduledAlarm().operation.send();
		// The broadcast is delivered through the main looper, so its queued tasks must run before
		// the notification can be checked.
		shadowOf(Looper.getMainLooper()).idle();

		// Takes the first notification posted; the test fails here if none was posted.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Come back", shadowOf(notification).getContentText());
		assertEquals("minevel", notification.getChannelId());
		// A fired reminder must be removed from the stored "appc_localreminders" list.
		assertTrue(((ArrayList<?>) ACoreServices.getFromSharedPreferences("appc_localreminders", null)).isEmpty());
	}

	@Test
	public void configRemindersAreEachScheduledOnTheirOwnDay() throws Exception {
		// Launching schedules the config's alarms; they stay recorded in the shadow after the
		// server stops.
		new AppHost().start("src/test/resources/reminders").stop();
		HashMap<String, Long> days = new HashMap<String, Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			String message = shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message");
			// Milliseconds until the alarm, divided by 86,400,000 per day and rounded, so
			// 604,800,000 ms gives 7 and an alarm 23.9 hours out still counts as 1.
			days.put(message, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 86400000.0));
		}
		// The TreeMap sorts by message, so the string is compared in key order; two alarms with
		// the same message would leave one entry.
		assertEquals("{A=1, B=7}", new TreeMap<String, Long>(days).toString());
	}

	@Test
	public void bootReArmsTheStoredNotifications() throws Exception {
		LCSNotifications.LocalNotification stored = new LCSNotifications.LocalNotification();
		stored.alertBody = "Meeting";
		// One hour ahead, so the fire date is still in the future at boot.
		stored.fireDate = System.currentTimeMillis() + 3600000L;
		stored.uid = "42";
		ACoreServices.addToSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>(Arrays.asList(stored)));

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm must trigger at exactly the stored fire date.
		assertEquals(stored.fireDate.longValue(), alarm.triggerAtTime);
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
		assertEquals("Meeting", fires.getStringExtra("alarm_message"));
		assertEquals("42", fires.getStringExtra("uid"));
	}
}
