package com.minevel.Utilities;

/**
 * The app's one log channel: every part logs through Log(String).
 */
public class DebugClass {

	private static final String TAG = "Minevel";

	/**
	 * Writes one debug line to the Android log.
	 */
	public static void Log(String message) {
		android.util.Log.d(TAG, message);
	}

	/**
	 * Called when the user quits the app; marks the end of the app's log.
	 */
	public static void finish() {
		Log("Application finished");
	}
}
