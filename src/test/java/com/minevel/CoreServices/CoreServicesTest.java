/*
 * Checks the encrypted shared preferences and what is kept in them. The first test simulates a new
 * process by clearing the in-memory device id and calling ACoreServices.init again, then expects
 * the same id and values back. The second test follows a local reminder from being stored and
 * scheduled with AlarmManager, through firing via AlarmReceiver, to being removed. The third
 * checks that AlarmSetter, on a boot broadcast, schedules again the notifications stored under
 * "appc_notifs". reminders() reads the stored reminder list.
 */
package com.minevel.CoreServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.minevel.LocalContentSources.LCSNotifications.LocalNotification;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.LocalPushNotifications.AlarmSetter;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The encrypted preferences as the app's Application class sets them up, and the local reminders
 * and notifications kept in them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesSurviveANewProcess() {
		// The Application class has run init for this process.
		assertEquals(app.getFilesDir().getAbsolutePath() + "/", GlobalSettings.intFilesDir);
		// A fresh process starts with no device id in memory.
		ACoreServices.deviceIdentifier = null;
		// init loads or creates the device id that getUDID returns.
		ACoreServices.init(app);
		String udid = ACoreServices.getUDID();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("xurl", "http://127.0.0.1/x");
		ACoreServices.addToSharedPreferences("appc_params", params);
		SecuredStorage.putSecuredBundle("datastore", "score", "12");

		// Clearing the id again and rerunning init forces it to come back from storage rather than
		// memory.
		ACoreServices.deviceIdentifier = null;
		ACoreServices.init(app);
		assertEquals(udid, ACoreServices.getUDID());
		assertEquals(params, ACoreServices.getFromSharedPreferences("appc_params", null));
		assertEquals("12", SecuredStorage.getSecuredBundle("datastore").get("score"));
		// What is stored is ciphertext, not the serialized value.
		String raw = app.getSharedPreferences("GlobalSettings", 0).getString("appc_params", "");
		// The length check keeps an empty stored string from passing the second condition.
		assertTrue(raw.length() > 0 && !raw.contains("127.0.0.1"));
	}

	@Test
	public void localReminderIsStoredScheduledFiredAndCancelled() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long before = System.currentTimeMillis();
		// The "2" is a day count: the alarm must fire no earlier than before + 2 × 86,400,000 ms,
		// that is 172,800,000 ms later.
		UtilitiesClass.addLocalReminder(app, new ArrayList<String>(Arrays.asList("Come back")), new ArrayList<String>(Arrays.asList("2")));

		ArrayList<LocalNotification> stored = reminders();
		assertEquals(1, stored.size());
		assertEquals("Come back", stored.get(0).alertBody);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The stored fireDate and the alarm's trigger time must be the same value.
		assertEquals(stored.get(0).fireDate.longValue(), alarm.getTriggerAtMs());
		assertTrue(alarm.getTriggerAtMs() >= before + 2 * AlarmManager.INTERVAL_DAY);
		// The alarm's PendingIntent carries the intent that AlarmReceiver will get.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("Come back", fired.getStringExtra("alarm_message"));

		// Firing removes the entry from the encrypted list (the receiver reads the writer's form).
		new AlarmReceiver().onReceive(app, fired);
		// After onReceive the list read back is empty, so the receiver removed the entry it was
		// given.
		assertEquals(0, reminders().size());

		UtilitiesClass.addLocalReminder(app, new ArrayList<String>(Arrays.asList("Again")), new ArrayList<String>(Arrays.asList("1")));
		// Removing both cancels the alarm and empties the stored list.
		UtilitiesClass.removeLocalReminder(app);
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(0, reminders().size());
	}

	@Test
	public void alarmSetterReArmsStoredNotifications() {
		LocalNotification notif = new LocalNotification();
		notif.alertBody = "Sale starts";
		// One minute ahead, so the fire date lies in the future when AlarmSetter runs.
		notif.fireDate = System.currentTimeMillis() + 60000;
		notif.uid = "4711";
		ACoreServices.addToSharedPreferences("appc_notifs", new ArrayList<LocalNotification>(Arrays.asList(notif)));

		new AlarmSetter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(notif.fireDate.longValue(), alarm.getTriggerAtMs());
		// The uid reaches the scheduled intent as its "uid" extra.
		assertEquals("4711", shadowOf(alarm.operation).getSavedIntent().getStringExtra("uid"));
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<LocalNotification> reminders() {
		// The empty default lets the size checks work even when nothing has been stored under the
		// key.
		return (ArrayList<LocalNotification>) ACoreServices.getFromSharedPreferences("appc_localreminders", new ArrayList<LocalNotification>());
	}
}
