/*
 * Connects the user manager to Twitter. When no access token is held, login runs the Twitter
 * authorization dialog, stores the returned token pair in shared preferences, loads the user's
 * profile into userData and reports completion. Sharing builds a status text from the share item
 * and posts it from a background task. That task first resolves the link and image to short
 * strings, then cuts the text so the whole post fits in 140 characters. Logout clears the stored
 * tokens and the client's token.
 */
package com.minevel.UserManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.XMLGetter;
import com.minevel.Utilities.xActionManager;
import com.twitter.android.Twitter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterUserManagerAdapter extends UserManagerAdapter
{
	@Override
	public String descriptiveImage() {
		return "twitter.png";
	}

	@Override
	public String loginText() {
		return "Login with Twitter";
	}

	@Override
	public void login() 
	{
		
		// When a token is already held, no dialog or profile fetch happens and loginFinished is
		// reported straight away.
		if (GlobalSettings.userManager.twitter.hasAccessToken() == false) 
        {
			final Activity activity = GlobalSettings.currentView.parentActivity;
            GlobalSettings.userManager.twitter.authorize(activity, new Twitter.TwDialogListener() {
                @Override
                public void onComplete(Bundle values) 
                {
                    String token,secret;
                    token = values.getString("access_token");
                    secret = values.getString("secret_token");

                    // The tokens are saved before the profile fetch, so they are stored whatever
                    // that fetch returns.
                    ACoreServices.addToSharedPreferences("TWAccessTokenKey", token);
                    ACoreServices.addToSharedPreferences("TWSecretTokenKey", secret);
                    
                    TwitterUserManagerAdapter.this.getUserData();
                }
                    @Override
                    public void onError(String value) 
                    {
                    	// An authorization error is only logged, and loginFinished is not called.
                    	DebugClass.Log("ERROR: AUTH ERROR. MSG: "+value);
                    }
            });
        }
		else
		{
			this.loginFinished();
		}
	}
	
	public void getUserData()
	{
		
		// A null user leaves userData and the uid unchanged, but loginFinished is still called.
		User user = GlobalSettings.userManager.twitter.getInfo();
        if (user != null)
        {
            this.userData.put("name", user.getName());
            this.userData.put("pic", user.getProfileImageURL());
            // The profile link is built from the screen name, and the uid is the numeric id turned
            // into a string.
            this.userData.put("turl","http://twitter.com/"+user.getScreenName());
            this.setUid(user.getId()+"");
        }
        this.loginFinished();
	}

	@Override
	public void share(HashMap<String, Object> shareItem) {
		
		String twitterPost;
		// A non-empty title wins and is HTML-encoded; otherwise the text is used as is. For
		// example, the title "A & B" becomes "A &amp; B".
		if (shareItem.get("title") != null && !shareItem.get("title").equals(""))
		{
			twitterPost = TextUtils.htmlEncode(shareItem.get("title").toString());

		}
		else
		{
			twitterPost = shareItem.get("text").toString();
		}
		
		// The parameters are passed by position: 0 is the post text, 1 the url, 2 the image and 3
		// the item id. doInBackground reads them in that same order.
		new shareTask().execute(twitterPost,shareItem.get("url"),shareItem.get("itemimage"),shareItem.get("itemid"));
	}
	
	
	private class shareTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params) 
		{
			try {
				
				// extract comment text
				String twitterPost = (String) params[0];
				
				// prepare url and image
				String url = "";
				String image = "";
				
				if (params[1] != null)
				{
					// The link is resolved through XMLGetter and prefixed with a space to separate
					// it from the text.
					url+=" "+new XMLGetter().GetData((String) params[1]);
				}
				
				if (params[2] != null)
				{
					// An image without an http or https prefix is treated as an asset path and
					// uploaded through twitter4j's img.ly provider, and the returned address is
					// appended. If the upload fails, the error is logged and the post goes out
					// without an image.
					if (!((String) params[2]).startsWith("http://") && !((String) params[2]).startsWith("https://") )
					{
						// it is a local resource
						ImageUpload upload = new ImageUploadFactory(GlobalSettings.userManager.twitter.getConfiguration()).getInstance(MediaProvider.IMG_LY);
						// The asset's stream is closed once uploaded or failed.
						try (InputStream imgis = GlobalSettings.currentView.parentActivity.getAssets().open((String) params[2])) {
						    image += " " +upload.upload((String) params[2], imgis);
						} catch (TwitterException e1)
						{
							DebugClass.Log("TwitterImgShare EX: "+e1.toString());
						} catch (IOException e1)
						{
							DebugClass.Log("TwitterImgShare IOException EX: "+e1.toString());
						}
					}
					else
					{
						image +=" "+new XMLGetter().GetData((String) params[2]);
					}
				}

				// The text is shortened so that text, link and image total exactly 140. For
				// example, 130 characters of text plus a 21-character link and no image make 151,
				// so the text is cut to 119. If the link and image alone pass 140, the end index
				// is negative, substring throws, and the outer catch logs the error, so nothing is
				// posted.
				if (twitterPost.length()+url.length()+image.length() > 140)
				{
					twitterPost = twitterPost.substring(0,140-url.length()-image.length());
				}

				twitterPost +=url+image;

				GlobalSettings.userManager.twitter.updateStatus(twitterPost);
		 
				

				// Reached only after updateStatus returns, so the report and the toast follow a
				// successful post. Both run on the UI thread, where xActions are posted.
				final Object itemId = params[3];
				GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// report the shared item
						HashMap<String, Object> xAction = new HashMap <String,Object>();
						xAction.put("act", "shareditem");
						xAction.put("itemId", itemId);
						xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataSource.APSHudType.kAPSHudTypeNone);

						//show message ...
						Toast.makeText(GlobalSettings.currentView.parentActivity, "Shared on Twitter", Toast.LENGTH_SHORT).show();
					}
				});
				
			}catch (Exception e)
			{
				// Any failure, including the status update itself, is only logged, so no report or
				// toast follows it.
				DebugClass.Log("TW EX: "+e.getMessage());
			}
			 return null;
		}
	}


	@Override
	public void logout() 
	{
		// Both stored token keys are removed and the client's token is cleared, so the next login
		// goes back through authorization.
		ACoreServices.removeFromSharedPreferences(Arrays.asList("TWAccessTokenKey","TWSecretTokenKey"));
		GlobalSettings.userManager.twitter.setAccessToken(null, null);
        this.logoutFinished();
	}
	
	@Override
	public boolean checkPermission() {
		// This always returns true, so shares marked "ga" go straight to share.
		return true;
	}

	@Override
	public void extend(HashMap<String, Object> shareItem) {
		// For this adapter, extending permission is the same as logging in.
		this.login();
	}

	@Override
	public String logoutText() {
		return "Logout of Twitter";
	}

	@Override
	public String shareText() {
		return "Twitter";
	}

	@Override
	public String uidName() {
		// "tid" is the key this adapter's uid is stored under in user data. It is also the value
		// an action's loginProvider must equal to pick this adapter.
		return "tid";
	}

	@Override
	public String userProfileText() {
		return "User Twitter profile";
	}
}
