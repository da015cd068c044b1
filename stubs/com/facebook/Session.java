// Stand-in for the Facebook Android SDK's com.facebook.Session (a sign-in service). It opens for
// the app id with the permissions asked, at once and with no network, keeps the granted
// permissions in the app's preferences as its token cache, and tells its callbacks of each state
// change on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A login session for one Facebook app id.
 */
public class Session
{
	/** Told of every state change of the session it was added to. */
	public interface StatusCallback
	{
		/** The session changed to state; exception is the failure, if any. */
		void call(Session session, SessionState state, Exception exception);
	}

	/** The read permissions a login asks for. */
	public static class OpenRequest
	{
		List<String> permissions = new ArrayList<String>();

		/** A request for a login from activity. */
		public OpenRequest(Activity activity)
		{
		}

		/** Sets the permissions to ask for. */
		public OpenRequest setPermissions(List<String> permissions)
		{
			this.permissions = permissions;
			return this;
		}
	}

	/** The publish permissions asked of an open session. */
	public static class NewPermissionsRequest
	{
		final List<String> permissions;

		/** A request for permissions from activity. */
		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private final SharedPreferences cache;
	private final String cacheKey;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/** A new, not yet open session for applicationId. */
	public Session(Context context, String applicationId)
	{
		this.cache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		this.cacheKey = "permissions-" + applicationId;
	}

	/** The session for applicationId opened from its cached token, made active; null when none is cached. */
	public static Session openActiveSessionFromCache(Context context, String applicationId)
	{
		Session session = new Session(context, applicationId);
		String cached = session.cache.getString(session.cacheKey, null);
		if (cached == null)
		{
			return null;
		}
		session.permissions.addAll(Arrays.asList(TextUtils.split(cached, ",")));
		session.state = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	/** The active session. */
	public static Session getActiveSession()
	{
		return activeSession;
	}

	/** Makes session the active one. */
	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	/** Opens the session with an existing token and adds callback. */
	public void open(AccessToken accessToken, StatusCallback callback)
	{
		this.addCallback(callback);
		this.grant(accessToken.permissions, SessionState.OPENED);
	}

	/** Logs in: opens the session with the permissions the request asks for. */
	public void openForRead(OpenRequest request)
	{
		this.grant(request.permissions, SessionState.OPENED);
	}

	/** Adds the asked permissions to the open session. */
	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		this.grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	/** Closes the session and forgets its token. */
	public void closeAndClearTokenInformation()
	{
		this.permissions.clear();
		this.cache.edit().remove(this.cacheKey).commit();
		this.changeState(SessionState.CLOSED);
	}

	/** True while open. */
	public boolean isOpened()
	{
		return this.state == SessionState.OPENED || this.state == SessionState.OPENED_TOKEN_UPDATED;
	}

	/** True once closed. */
	public boolean isClosed()
	{
		return this.state == SessionState.CLOSED || this.state == SessionState.CLOSED_LOGIN_FAILED;
	}

	/** The granted permissions (empty when none). */
	public List<String> getPermissions()
	{
		return this.permissions;
	}

	/** Adds callback unless already added. */
	public void addCallback(StatusCallback callback)
	{
		if (callback != null && !this.callbacks.contains(callback))
		{
			this.callbacks.add(callback);
		}
	}

	/** The stand-in's login starts no activity, so no result is its own: always false. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	private void grant(List<String> asked, SessionState newState)
	{
		for (String permission : asked)
		{
			if (!this.permissions.contains(permission))
			{
				this.permissions.add(permission);
			}
		}
		this.cache.edit().putString(this.cacheKey, TextUtils.join(",", this.permissions)).commit();
		this.changeState(newState);
	}

	private void changeState(final SessionState newState)
	{
		this.state = newState;
		final List<StatusCallback> told = new ArrayList<StatusCallback>(this.callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				for (StatusCallback callback : told)
				{
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
