/*
 * Holds the registered login adapters, the persisted user data, and at most one pending action and
 * one pending share. A caller asks to run an action or a share. If the needed adapter is logged
 * in, the request runs at once; otherwise it is saved and a login or login dialog starts. When
 * loginDoneWithUserData is called, it merges and saves the user data, reports the login, runs any
 * saved request and then clears the pending flags.
 */
package com.minevel.UserManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.twitter.android.Twitter;

import java.util.ArrayList;
import java.util.HashMap;

public class UserManager {

	public class xActionRequest
	{
		boolean async;
		java.util.HashMap<String,Object> data;
		boolean showHud;
		Object del;

	}

	
    /**
     * The shared Twitter client, used by the Twitter adapter for authorization, profile and status
     * calls.
     */
    public Twitter twitter; 
	private Action requestedAction;
	private HashMap<String, Object> requestedShare;
    
	/**
	 * Adapters are kept in registration order, and each search below stops at the first adapter
	 * that matches.
	 */
	public ArrayList<UserManagerAdapter> adapters;
	
	/**
	 * These flags mark that requestedAction or requestedShare should run on the next successful
	 * login. Clearing a flag does not clear the saved object.
	 */
	private boolean actionRequested = false;
	private boolean shareRequested = false;
	
	public HashMap<String, Object> userData ;
	
	public UserManager() {
		this.adapters = new  ArrayList<UserManagerAdapter>();
		// User data from the last session is loaded from shared preferences, with an empty map as
		// the default. An empty map gets logged = "no", so a first run has that key.
		this.userData = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences("lastUserData", new HashMap<String, Object>());

		if (this.userData.size() == 0)
		{
			// make sure this exists ...
			this.userData.put(new String("logged"), new String("no"));
		}
		DebugClass.Log("Init with user data: "+this.userData.entrySet());
		this.requestedAction = null;
	}
	
	public void loginAndExecuteAction(Action action)
	{

		// A null action is ignored. An action whose action string is empty is neither run nor
		// saved.
		if (action != null)
		{
				if (action.loginProvider != null)
				{
					for (int i = 0; i < this.adapters.size(); i++)
					{
						UserManagerAdapter adapter = this.adapters.get(i);
						// The provider names an adapter by its uidName, for example "tid" for
						// Twitter; if no adapter matches, nothing happens.
						if (action.loginProvider.equals(adapter.uidName()))
						{
							if (adapter.isLogged && action.action.length()>0)
							{
								// execute
								new ActionManager().performAction(action);
							}
							else
							{
								if (action.action.length() > 0)
								{
									// try to login and save action	
                                    actionRequested = true;
                                    // Only one action is kept, so a new request replaces any
                                    // earlier one that has not run yet.
                                    if (requestedAction != null)
                                    {
                                    	requestedAction = null;
                                    }
                                    requestedAction = action; 

                                    adapter.login();
								}								
							}
							break;
						}
					}
				}
				else
				{
					// Without a provider, any logged-in adapter is enough to run the action.
					if (this.isLogged() && action.action.length() > 0)
					{
						// it seems one is already logged in, just perform action with loggedin user ...
						new ActionManager().performAction(action);
					}
					else
					{
						if (action.action.length() > 0)
						{
							// show the login dialog and execute the action after login
                            actionRequested = true;
                            if (requestedAction != null)
                            {
                            	requestedAction = null;
                            }
                            requestedAction = action; 

							
							try {
								SocialLoginDialog.getInstance().show(GlobalSettings.fragmentManager,"sociallogindialog");
							} catch (Exception e) {
								// No prompt shows, so the action waits for no login.
								DebugClass.Log("Login dialog error: " + e);
								actionRequested = false;
							}
						}
					}	
				}
		}


	}
	
	
	public void loginAndExecuteShare(HashMap<String, Object> shareItem)
	{

     	
		
		// The provider is matched against adapter share texts such as "Twitter", which the share
		// dialog writes into the item.
		String provider = GenericViewController.getVarValueString(shareItem,shareItem,"provider",null);
				
		if (shareItem != null)
		{
			if (provider != null)
			{
				for (int i = 0; i < this.adapters.size(); i++)
				{
					UserManagerAdapter adapter = this.adapters.get(i);
					if ((adapter.shareText().equals(provider))) 
					{	
						// A "ga" key marks a share that needs extra permission. When the adapter
						// reports that permission is missing, it is asked to extend instead of
						// share.
						if (adapter.isLogged && shareItem.size()>0)
						{
							// perform share
							if (shareItem.get("ga") != null)
							{
								// requires special access
								if (adapter.checkPermission() == true)
								{
									adapter.share(shareItem);
								}
								else
								{
									adapter.extend(shareItem);
								}
							}
							else
							{
								adapter.share(shareItem);
							}
						}
						else
						{
							if (shareItem.size()>0)
							{
								// try to login and save action	
								shareRequested = true;
								if (requestedShare != null)
								{
									requestedShare = null;
								}
								requestedShare = shareItem; 

								// When the adapter is not logged in, its extend method is called;
								// the Twitter adapter's extend simply logs in.
								adapter.extend(shareItem);
							}								
						}
						break;
					}
				}
			}
			else
			{
				// With no provider, the share dialog is shown. Choosing a button sets the provider
				// and calls this method again, which then takes the provider branch above.
				if (shareItem.size() > 0)
				{
					// show the share dialog and execute the share after login
					shareRequested = true;
					if (requestedShare != null)
					{
						requestedShare = null;
					}
					requestedShare = shareItem; 
					
					
					try {
						SocialShareDialog.getInstance(shareItem).show(GlobalSettings.fragmentManager,"socialsharedialog");

					} catch (Exception e) {
						// No dialog shows, so the share waits for no login.
						DebugClass.Log("Share dialog error: " + e);
						shareRequested = false;
					}
					
				}
			}
				
		}
			
	}
	
	
	/**
	 * Shows the login dialog without saving any pending request, and errors while showing it are
	 * ignored.
	 */
	public void login()
	{
		try {
			SocialLoginDialog.getInstance().show(GlobalSettings.fragmentManager,"sociallogindialog");
		} catch (Exception e) {
		}
	}
	
	public void logout()
	{
		// logout every logged in UserManagerAdapter
		
		for (int i = 0; i < this.adapters.size(); i++)
		{
			UserManagerAdapter adp = this.adapters.get(i);
			if (adp.isLogged == true)
			{
				adp.logout();
			}
		}
	}
	
	/**
	 * Adapters are created from two fixed class names and appended to the list in call order.
	 */
	public UserManagerAdapter registerUserAdapter(String uadapter)
	{
		UserManagerAdapter adp = null;
		if (uadapter.equals("FacebookUserManagerAdapter")) 
		{
			adp = new FacebookUserManagerAdapter();
		}
		else
		{
			if (uadapter.equals("TwitterUserManagerAdapter")) 
			{
				adp = new TwitterUserManagerAdapter();
			}
		}
		
		this.adapters.add(adp);
		return adp;
	}
	
	public void loginDoneWithUserData(HashMap<String, Object> uData)
	{
		this.userData.put("logged","yes");
		// "logged" is set first and incoming keys then overwrite existing ones with the same name,
		// so uData can replace it.
		for (String newKey : uData.keySet()) 
		{
		    this.userData.put(newKey, uData.get(newKey));
		}
		
		// Each adapter with a non-empty uid adds that uid under its uidName, for example "tid" for
		// the Twitter id.
		for (int i=0; i<this.adapters.size();i++)
		{
			UserManagerAdapter adp = this.adapters.get(i);
			if (!adp.getUid().equals(""))
			{
				this.userData.put(adp.uidName(), adp.getUid());
			}
		}
		
		DebugClass.Log("Login done, saving user data: "+this.userData.toString());
		ACoreServices.addToSharedPreferences("lastUserData", this.userData);
		
		// report that the user logged in
		
		HashMap<String, Object> data  = new HashMap<String, Object>();
		data.put("act", "userlogged");

		xActionManager.getInstance().postXActionWithData(data, GlobalSettings.currentView, DataSource.APSHudType.kAPSHudTypeNone);
		
		// The pending action runs after the login report has been posted.
		if (actionRequested)
		{
			// if an action was requested before login, execute it now
			new ActionManager().performAction(requestedAction);
		}
		
		if (shareRequested)
		{
			// if share was requested execute it now; a share whose dialog closed without a
			// choice has no provider, so no adapter matches it
			String provider = GenericViewController.getVarValueString(requestedShare, requestedShare, "provider", null);

			for (int i = 0; i < this.adapters.size(); i++)
			{
				UserManagerAdapter adapter = this.adapters.get(i);
				if ((adapter.shareText().equals(provider)))
				{
					adapter.share(requestedShare);
					break;
				}
			}
		}
		// Both flags are cleared after every completed login, whether or not anything ran.
		shareRequested = false ; 
		actionRequested = false; // just in case
	}
	
	public void loginFailedWithError()
	{
		// Only the pending action is dropped. A pending share keeps its flag until the next
		// successful login runs it or clears it.
		actionRequested = false;
		
		
		
		AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(GlobalSettings.currentView.parentActivity);
		alertDialog.setMessage(GenericViewController.localizedString("Login failed"));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,GenericViewController.localizedString("Ok"), new DialogInterface.OnClickListener() {
			
			
			public void onClick(DialogInterface dialog, int which) 
			{
				
			}
		});
		
		alertDialog.show();
		
		
	    //Set the Typeface for the AlertDialog Message
	    TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
	    // The typeface is set after show, because the dialog's message and button views are looked
	    // up only once it is shown.
	    Typeface tf = UtilitiesClass.fontNamed("default");
	    message.setTypeface(tf);


	    //Set The Typeface for the AlertDialog Button
	    TextView btnOk = (TextView) alertDialog.findViewById(android.R.id.button1);
	    btnOk.setTypeface(tf);		
		
	}
	
	public void setUserInfo(String info, String key)
	{
		// Each change saves the whole map back under "lastUserData", so it survives restarts.
		this.userData.put(key, info);
		ACoreServices.addToSharedPreferences("lastUserData", this.userData);
		DebugClass.Log("Set user data: "+info+" for key "+key);		
	}

	public String getUserInfo(String key)
	{
		return (String) this.userData.get(key);
	}
	
	public void removeUserInfoKey(String key)
	{
		this.userData.remove(key);
		ACoreServices.addToSharedPreferences("lastUserData", this.userData);
		DebugClass.Log("Removed key "+key+" from user data");
	}	
	
	public boolean isLogged()
	{
		// Returns true when any adapter is logged in, regardless of the "logged" value in
		// userData.
		boolean logged = false;
		for (int i = 0; i < this.adapters.size(); i++)
		{
			UserManagerAdapter adp = this.adapters.get(i);
			if (adp.isLogged == true)
			{
				logged =true;
				break;
			}
		}
		return logged;
	}
}
