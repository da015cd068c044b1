// Stand-in for the app-side Twitter wrapper com.twitter.android.Twitter over twitter4j. Twitter is a
// sign-in and posting service that can't be had here, so nothing reaches its servers: authorize
// stands in for the sign-in web flow and completes at once with the token pair this stand-in keeps;
// getInfo answers with the user it signed in (its own user, made into twitter4j's User from that
// user's fields, with no network call); updateStatus records the posted status in the log instead
// of sending it.
package com.twitter.android;

import android.app.Activity;
import android.os.Bundle;

import com.minevel.Utilities.DebugClass;

import org.json.JSONObject;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.json.DataObjectFactory;

/**
 * Twitter access for one consumer key: sign-in, the signed-in user and status updates.
 */
public class Twitter
{
	/** Told how the sign-in ended. */
	public interface TwDialogListener
	{
		/** Signed in; values hold "access_token" and "secret_token". */
		void onComplete(Bundle values);

		/** The sign-in failed with message. */
		void onError(String message);
	}

	private static final String STAND_IN_TOKEN = "stand-in-access-token";
	private static final String STAND_IN_SECRET = "stand-in-token-secret";
	/** The user the stand-in signs in. */
	private static final long USER_ID = 1000001L;
	private static final String USER_NAME = "Twitter User", USER_SCREEN_NAME = "twitteruser";

	private final String consumerKey, consumerSecret;
	private String accessToken, accessTokenSecret;
	private Configuration configuration;

	/** Access for the app's consumer key and secret. */
	public Twitter(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** Sets the user's token pair; nulls or "" mean none. */
	public void setAccessToken(String token, String secret)
	{
		this.accessToken = token;
		this.accessTokenSecret = secret;
		this.configuration = null;
	}

	/** True when a user's token is set. */
	public boolean hasAccessToken()
	{
		return this.accessToken != null && this.accessToken.length() > 0;
	}

	/** Builds the twitter4j configuration from the keys and the token pair. */
	public void setConfiguration()
	{
		this.configuration = new ConfigurationBuilder()
				.setOAuthConsumerKey(this.consumerKey)
				.setOAuthConsumerSecret(this.consumerSecret)
				.setOAuthAccessToken(this.accessToken)
				.setOAuthAccessTokenSecret(this.accessTokenSecret)
				.build();
	}

	/** The twitter4j configuration for the current token pair. */
	public Configuration getConfiguration()
	{
		if (this.configuration == null)
		{
			this.setConfiguration();
		}
		return this.configuration;
	}

	/** Signs the user in and tells listener the token pair. */
	public void authorize(Activity activity, TwDialogListener listener)
	{
		this.setAccessToken(STAND_IN_TOKEN, STAND_IN_SECRET);
		Bundle values = new Bundle();
		values.putString("access_token", this.accessToken);
		values.putString("secret_token", this.accessTokenSecret);
		listener.onComplete(values);
	}

	/** The signed-in user, or null when no user is signed in. */
	public User getInfo()
	{
		if (!this.hasAccessToken())
		{
			return null;
		}
		try
		{
			return DataObjectFactory.createUser(new JSONObject().put("id", USER_ID).put("name", USER_NAME).put("screen_name", USER_SCREEN_NAME)
					.put("profile_image_url", "https://api.twitter.com/1/users/profile_image/" + USER_SCREEN_NAME).toString());
		}
		catch (Exception e)
		{
			DebugClass.Log("Twitter getInfo EX: " + e);
			return null;
		}
	}

	/** Posts status as the signed-in user: the stand-in records it in the log. */
	public void updateStatus(String status) throws TwitterException
	{
		if (!this.hasAccessToken())
		{
			throw new TwitterException("No user is signed in");
		}
		DebugClass.Log("Twitter stand-in: @" + USER_SCREEN_NAME + " posted \"" + status + "\"");
	}
}
