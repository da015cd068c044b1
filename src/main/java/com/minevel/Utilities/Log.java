package com.minevel.Utilities;

/**
 * Formats exceptions for DebugClass.Log.
 */
public class Log {

	/**
	 * The throwable's stack trace as text, as android.util.Log gives it.
	 */
	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
}
