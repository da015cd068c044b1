package com.minevel.PushNotifications;

import java.util.HashMap;

/**
 * One received push notification.
 */
public class APCPNObject {

	private final String payload, apnid;
	private final HashMap<String, Object> smartAction;
	private final int dismissId, state;

	/**
	 * The message's text, its action (or null), its server id, the id of the notification it
	 * posted and the app's state when it came (AppState: 0 in front).
	 */
	public APCPNObject(String payload, HashMap<String, Object> smartAction, String apnid, int dismissId, int state) {
		this.payload = payload;
		this.smartAction = smartAction;
		this.apnid = apnid;
		this.dismissId = dismissId;
		this.state = state;
	}

	/** The message's text. */
	public String getPayload() {
		return payload;
	}

	/** The action the message carries, or null. */
	public HashMap<String, Object> getSmartAction() {
		return smartAction;
	}

	/** The message's id on the app's server. */
	public String getApnid() {
		return apnid;
	}

	/** The id of the notification to dismiss. */
	public int getDimissId() {
		return dismissId;
	}

	/** The app's state when the message came: 0 in front, 1 in the background, 2 closed. */
	public int getState() {
		return state;
	}
}
