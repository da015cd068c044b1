package com.minevel.UserManager;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.xActionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Login and sharing through Facebook's active session; login actions name it "fid". The login asks for the "email" permission, which Main takes as the sign of a login; a
 * share that needs special access ("ga") asks for "publish_actions" first.
 */
public class FacebookUserManagerAdapter extends UserManagerAdapter
{
	private static final List<String> READ_PERMISSIONS = Arrays.asList("email");
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/** The share waiting for the publish permission. */
	private HashMap<String, Object> pendingShare;

	@Override
	public String descriptiveImage() {
		return "facebook.png";
	}

	@Override
	public String loginText() {
		return "Login with Facebook";
	}

	@Override
	public String logoutText() {
		return "Logout of Facebook";
	}

	@Override
	public String shareText() {
		return "Facebook";
	}

	@Override
	public String uidName() {
		return "fid";
	}

	@Override
	public String userProfileText() {
		return "User Facebook profile";
	}

	/**
	 * An open session gets the user's data at once; otherwise the session opens with the read
	 * permissions and FacebookUtils' callback gets it. A closed session can't open again, so a new
	 * one for the app id takes its place.
	 */
	@Override
	public void login()
	{
		Session session = Session.getActiveSession();
		if (session.isOpened())
		{
			this.getUserData();
			return;
		}
		if (session.isClosed())
		{
			session = new Session(ACoreServices.getContext(), GenericViewController.getString(GlobalSettings.shareParams, "fid"));
			session.addCallback(FacebookUtils.getInstance().facebookStatusCallback);
			Session.setActiveSession(session);
		}
		session.openForRead(new Session.OpenRequest(GlobalSettings.currentView.parentActivity).setPermissions(READ_PERMISSIONS));
	}

	/**
	 * Asks Facebook for the signed-in user, keeps its name, picture and id, and finishes the login.
	 */
	public void getUserData()
	{
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				// With no user returned, the login still finishes, only without name, picture or uid.
				if (user != null)
				{
					FacebookUserManagerAdapter.this.userData.put("name", user.getName());
					FacebookUserManagerAdapter.this.userData.put("pic", "https://graph.facebook.com/" + user.getId() + "/picture");
					FacebookUserManagerAdapter.this.setUid(user.getId());
				}
				FacebookUserManagerAdapter.this.loginFinished();
			}
		}).executeAsync();
	}

	/**
	 * Closes the session and clears its token; FacebookUtils' callback finishes the logout.
	 */
	@Override
	public void logout()
	{
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	@Override
	public boolean checkPermission() {
		return Session.getActiveSession().getPermissions().containsAll(PUBLISH_PERMISSIONS);
	}

	/**
	 * Logs in when the session is not open; otherwise asks for the publish permission and shares
	 * the item once it is granted (permissionsGranted).
	 */
	@Override
	public void extend(HashMap<String, Object> shareItem)
	{
		Session session = Session.getActiveSession();
		if (session.isOpened())
		{
			this.pendingShare = shareItem;
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(GlobalSettings.currentView.parentActivity, PUBLISH_PERMISSIONS));
		}
		else
		{
			this.login();
		}
	}

	/**
	 * Called when the session got new permissions: shares the item that waited for them.
	 */
	public void permissionsGranted()
	{
		if (this.pendingShare != null)
		{
			HashMap<String, Object> shareItem = this.pendingShare;
			this.pendingShare = null;
			this.share(shareItem);
		}
	}

	/**
	 * Posts the item to the user's feed: title as name, text as description, url as link and an
	 * http image as picture. A share needing special access ("ga") waits for the publish
	 * permission first.
	 */
	@Override
	public void share(final HashMap<String, Object> shareItem)
	{
		if (shareItem.get("ga") != null && !this.checkPermission())
		{
			this.extend(shareItem);
			return;
		}
		Bundle params = new Bundle();
		params.putString("name", GenericViewController.getVarValueString(shareItem, shareItem, "title", ""));
		params.putString("description", GenericViewController.getVarValueString(shareItem, shareItem, "text", ""));
		params.putString("link", GenericViewController.getVarValueString(shareItem, shareItem, "url", GlobalSettings.appUrl));
		String image = GenericViewController.getVarValueString(shareItem, shareItem, "itemimage", "");
		if (image.startsWith("http://") || image.startsWith("https://"))
		{
			params.putString("picture", image);
		}

		new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response)
			{
				if (response.getError() != null)
				{
					DebugClass.Log("FB share error: " + response.getError().getErrorMessage());
					return;
				}
				// report the shared item
				HashMap<String, Object> xAction = new HashMap<String, Object>();
				xAction.put("act", "shareditem");
				xAction.put("itemId", shareItem.get("itemid"));
				xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataSource.APSHudType.kAPSHudTypeNone);

				Toast.makeText(GlobalSettings.currentView.parentActivity, "Shared on Facebook", Toast.LENGTH_SHORT).show();
			}
		}).executeAsync();
	}
}
