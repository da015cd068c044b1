// Stand-in for the app-side Twitter wrapper com.twitter.android.Twitter: it keeps the consumer
// key and the access token pair and hands the configuration, the user and the status update on
// to twitter4j. authorize stands in for the sign-in service's web flow: it completes at once with
// the token pair this stand-in keeps.
package com.twitter.android;

import android.app.Activity;
import android.os.Bundle;

import com.minevel.Utilities.DebugClass;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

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

	/** The signed-in user, or null when Twitter can't be reached or refuses the token. */
	public User getInfo()
	{
		try
		{
			return new TwitterFactory(this.getConfiguration()).getInstance().verifyCredentials();
		}
		catch (Exception e)
		{
			DebugClass.Log("Twitter getInfo EX: " + e);
			return null;
		}
	}

	/** Posts status as the signed-in user. */
	public void updateStatus(String status) throws TwitterException
	{
		new TwitterFactory(this.getConfiguration()).getInstance().updateStatus(status);
	}
}
