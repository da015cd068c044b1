package com.minevel.PushNotifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gcm.GCMRegistrar;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.AppState;
import com.minevel.DataSources.DataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.XMLGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Push notifications through Google's cloud messaging (GCM). It registers the device and sends
 * its registration id to the app's server ("pushid"), and, as the manifest's receiver of GCM's
 * broadcasts, turns each message (extras payload, apnid, and sa: the action as an "as" element)
 * into an APCPNObject for the listener. Behind the app the message also posts a notification.
 */
public class APCPushNotifications extends BroadcastReceiver {

	/**
	 * Gets the received push notifications.
	 */
	public interface OnPushNotificationReceivedListener {
		/** A push notification came. */
		void pushNotificationReceived(APCPNObject pn);
	}

	private static boolean debugEnabled;
	private static String registrationId = "";
	private static OnPushNotificationReceivedListener listener;
	// A message that came while no one listened; the next listener gets it.
	private static APCPNObject pending;

	/** Turns the log of registrations and messages on or off. */
	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	/** Whether the device can take push notifications. */
	public static boolean checkDeviceReadyForPN() {
		try {
			GCMRegistrar.checkDevice(ACoreServices.getContext());
			return true;
		} catch (Exception e) {
			log("device not ready: " + e);
			return false;
		}
	}

	/** Registers the device with the push service; its answer goes to the app's server. */
	public static void register() {
		GCMRegistrar.register(ACoreServices.getContext(), ACoreServices.getPNId());
	}

	/** Unregisters the device from the push service. */
	public static void unregisterAPN() {
		GCMRegistrar.unregister(ACoreServices.getContext());
	}

	/** Ends a registration in progress and stops handing messages to the leaving activity. */
	public static void stopRegisterAPN(Activity activity) {
		GCMRegistrar.onDestroy(activity);
		listener = null;
	}

	/** Sets who gets the messages, and hands it the one that waited for a listener. */
	public static void setOnPushNotificationReceivedListener(OnPushNotificationReceivedListener newListener) {
		listener = newListener;
		if (listener != null && pending != null) {
			APCPNObject pn = pending;
			pending = null;
			listener.pushNotificationReceived(pn);
		}
	}

	/** Vibrates briefly, for a message that came while the app is in front. */
	public static void vibrateNotification() {
		((Vibrator) ACoreServices.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
	}

	/** Tells the app's server that the message's action ran while the app was in front. */
	public static void pnExecutedWhileActive(String apnid) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "pnexecuted");
		data.put("apnid", apnid);
		post(data);
	}

	/** Removes the notification a message posted. */
	public static void dismissNotification(int dismissId) {
		((android.app.NotificationManager) ACoreServices.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(dismissId);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			log("registration " + intent.getExtras());
			if (intent.getStringExtra("registration_id") != null) {
				registrationId = intent.getStringExtra("registration_id");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("act", "savepid");
				post(data);
			}
			return;
		}
		log("message " + intent.getExtras());
		String payload = intent.getStringExtra("payload");
		HashMap<String, Object> smartAction = null;
		if (intent.getStringExtra("sa") != null) {
			ArrayList<HashMap<String, Object>> actions = actions(intent.getStringExtra("sa"));
			if (actions != null && actions.size() > 0) smartAction = actions.get(0);
		}
		int state = ACoreServices.checkAppState(context).getState();
		int dismissId = (int) System.currentTimeMillis();
		if (state != AppState.ACTIVE && payload != null) {
			((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(dismissId, NotificationManager.builder(context, payload).setAutoCancel(true).build());
		}
		APCPNObject pn = new APCPNObject(payload, smartAction, intent.getStringExtra("apnid"), dismissId, state);
		if (listener != null && state != AppState.CLOSED) {
			listener.pushNotificationReceived(pn);
		} else {
			pending = pn;
		}
	}

	// Posts an xAction with the registration id as "pushid" (so its appId is the push id), in the
	// background; the reply's actions run on the current view.
	private static void post(final HashMap<String, Object> data) {
		data.put("type", "xaction");
		data.put("pushid", registrationId);
		new Thread(new Runnable() {
			public void run() {
				ArrayList parts = ACoreServices.postBuilder(data);
				byte[] reply = parts == null ? null : new XMLGetter().executePost(new DataSource.DataRequest(GlobalSettings.xUrl), null, parts);
				final ArrayList<HashMap<String, Object>> actions = reply == null ? null : actions(new String(reply));
				log(data.get("act") + " answered " + (reply == null ? null : new String(reply)));
				if (actions != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						for (HashMap<String, Object> action : actions) {
							if (GlobalSettings.currentView == null) continue;
							ActionManager actionManager = new ActionManager();
							actionManager.performAction(actionManager.actionFromDictionary(action), GlobalSettings.currentView);
						}
					}
				});
			}
		}).start();
	}

	// The "as" elements (actions) of an XML text, or null.
	private static ArrayList<HashMap<String, Object>> actions(String xml) {
		HashMap<String, Object> parsed = new XMLGetter().XMLParse("pn", xml, new ArrayList<String>(Arrays.asList(new String[] { "as" })));
		return parsed == null ? null : UtilitiesClass.getWrapper(parsed, "as");
	}

	private static void log(String message) {
		if (debugEnabled) DebugClass.Log("APCPushNotifications: " + message);
	}
}
