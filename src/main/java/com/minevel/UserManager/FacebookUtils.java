package com.minevel.UserManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.minevel.Main.GlobalSettings;

/**
 * Joins the Facebook session to the Facebook adapter: its status callback has the adapter get the
 * user's data and finish the login when the session opens and its logout when the session closes.
 */
public class FacebookUtils
{
	private static FacebookUtils instance = null;

	private FacebookUserManagerAdapter adapter;

	/**
	 * Added to every session the app opens. An opened session gets the user's data and finishes
	 * the login, new permissions let the adapter share what waited for them, a failed login shows
	 * the login error and a closed session finishes the logout.
	 */
	public Session.StatusCallback facebookStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			if (state == SessionState.OPENED)
			{
				FacebookUtils.this.adapter.getUserData();
			}
			else if (state == SessionState.OPENED_TOKEN_UPDATED)
			{
				FacebookUtils.this.adapter.permissionsGranted();
			}
			else if (state == SessionState.CLOSED_LOGIN_FAILED)
			{
				GlobalSettings.userManager.loginFailedWithError();
			}
			else if (state == SessionState.CLOSED)
			{
				FacebookUtils.this.adapter.logoutFinished();
			}
		}
	};

	/** Returns the one shared instance. */
	public static FacebookUtils getInstance()
	{
		if (FacebookUtils.instance == null)
		{
			FacebookUtils.instance = new FacebookUtils();
		}
		return FacebookUtils.instance;
	}

	/** Sets the adapter that the status callback reports to. */
	public void registerAdapter(FacebookUserManagerAdapter adapter)
	{
		this.adapter = adapter;
	}

	/** The registered adapter. */
	public FacebookUserManagerAdapter getAdapter()
	{
		return this.adapter;
	}
}
