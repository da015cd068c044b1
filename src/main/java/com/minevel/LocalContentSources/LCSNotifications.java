package com.minevel.LocalContentSources;

import com.minevel.CoreServices.ACoreServices;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The local notifications scheduled by the app (stored under "appc_notifs"): one element each,
 * "n" the text, "d" the time it fires and "uid" its id.
 */
public class LCSNotifications extends LocalContentSource {

	/**
	 * A scheduled local notification as it is stored in the shared preferences.
	 */
	public static class LocalNotification implements Serializable {
		private static final long serialVersionUID = 1L;
		public String alertBody;
		/** When it fires, in wall-clock milliseconds. */
		public Long fireDate;
		/** The date it was set for, before the reminder offset. */
		public Date finalDate;
		/** The alarm's request code as a string. */
		public String uid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void retrieve() {
		ArrayList<LocalNotification> notifs = (ArrayList<LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LocalNotification>());
		elements = new ArrayList<HashMap<String, Object>>();
		for (LocalNotification notif : notifs) {
			HashMap<String, Object> element = newElement();
			element.put("n", notif.alertBody);
			element.put("d", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(notif.fireDate)));
			element.put("uid", notif.uid);
			elements.add(element);
		}
		finished();
	}
}
