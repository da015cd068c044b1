package com.minevel.UserManager;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Main.GlobalSettings;

import java.util.HashMap;

/**
 * Base of the login adapters that UserManager holds: each one logs in, logs out and shares
 * through one service, and reports its finished login and logout here.
 */
public abstract class UserManagerAdapter
{
	/** True while this adapter's service has a logged-in user. */
	public boolean isLogged = false;

	/** The user data this adapter gathered; handed to UserManager when a login finishes. */
	public HashMap<String, Object> userData = new HashMap<String, Object>();

	private String uid = "";

	/** Name of the image (an asset) shown beside the login text. */
	public abstract String descriptiveImage();

	/** Text of this adapter's row in the login dialog. */
	public abstract String loginText();

	/** Text offered for logging out of this service. */
	public abstract String logoutText();

	/** Label of this adapter's share button; share items name their provider by it. */
	public abstract String shareText();

	/** Key under which the user's id on this service is kept in the user data. */
	public abstract String uidName();

	/** Text that names the user's profile on this service. */
	public abstract String userProfileText();

	/** Starts the login; it ends in loginFinished. */
	public abstract void login();

	/** Logs out; it ends in logoutFinished. */
	public abstract void logout();

	/** Shares the item (title, text, url, itemimage, itemid) for the logged-in user. */
	public abstract void share(HashMap<String, Object> shareItem);

	/** Gets what a share needing special access lacks (a login, a permission). */
	public abstract void extend(HashMap<String, Object> shareItem);

	/** True when the service already grants what a share needing special access requires. */
	public abstract boolean checkPermission();

	/** The user's id on this service, "" when none. */
	public String getUid()
	{
		return this.uid == null ? "" : this.uid;
	}

	/** Sets the user's id on this service. */
	public void setUid(String uid)
	{
		this.uid = uid;
	}

	/**
	 * Marks this adapter logged in, hands its user data to the UserManager (which saves it and
	 * runs the action or share waiting for the login) and tells the open views by the local
	 * broadcast "userLogged".
	 */
	public void loginFinished()
	{
		this.isLogged = true;
		GlobalSettings.userManager.loginDoneWithUserData(this.userData);
		LocalBroadcastManager.getInstance(ACoreServices.getContext()).sendBroadcast(new Intent("userLogged"));
	}

	/** Marks this adapter logged out and tells the open views by the local broadcast "userLogged". */
	public void logoutFinished()
	{
		this.isLogged = false;
		LocalBroadcastManager.getInstance(ACoreServices.getContext()).sendBroadcast(new Intent("userLogged"));
	}
}
