package com.minevel.Utilities;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on while an alarm is handled (AlarmReceiver).
 */
public class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Wakes the device and keeps it awake until release(); a lock still held is released first.
	 */
	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		if (wakeLock != null) wakeLock.release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "minevel:alarm");
		wakeLock.acquire();
	}

	/**
	 * Lets the device sleep again.
	 */
	public static void release() {
		if (wakeLock != null) wakeLock.release();
		wakeLock = null;
	}
}
