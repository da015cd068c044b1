/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm.GCMRegistrar),
 * whose push service can't be had here. register accepts a registration and answers, as the push
 * service does, with a com.google.android.c2dm.intent.REGISTRATION broadcast to the app holding a
 * registration id; deliver hands the app a message that a test or the start example gives it, as a
 * com.google.android.c2dm.intent.RECEIVE broadcast with the message's fields as extras.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class GCMRegistrar {

	/** Every device here can take pushes. */
	public static void checkDevice(Context context) {
	}

	/** Registers the app and answers with its registration id. */
	public static void register(Context context, String... senderIds) {
		send(context, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "standin-" + context.getPackageName()));
	}

	/** Unregisters the app and answers with "unregistered". */
	public static void unregister(Context context) {
		send(context, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("unregistered", context.getPackageName()));
	}

	/** Releases what a registration in progress holds; the stand-in holds nothing. */
	public static void onDestroy(Context context) {
	}

	/** Delivers a push message (its fields) to the app. */
	public static void deliver(Context context, Bundle message) {
		send(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
	}

	private static void send(Context context, Intent intent) {
		intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
