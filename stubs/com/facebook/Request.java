// Stand-in for the Facebook Android SDK's com.facebook.Request (a Graph API call): it sends
// nothing; executeAsync answers on the main thread with a response without error. A "me" request
// answers with the user the stand-in signs in while its session is open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * A Graph API request.
 */
public class Request
{
	/** Told of the request's response. */
	public interface Callback
	{
		/** The request completed with response. */
		void onCompleted(Response response);
	}

	/** Told of the user a "me" request answers with. */
	public interface GraphUserCallback
	{
		/** The signed-in user, or null when the session is not open. */
		void onCompleted(GraphUser user, Response response);
	}

	/** The user the stand-in signs in. */
	private static final GraphUser ME = new GraphUser() {
		@Override
		public String getId()
		{
			return "100000000000001";
		}

		@Override
		public String getName()
		{
			return "Facebook User";
		}
	};

	private final Callback callback;

	/** A request of graphPath with parameters for session. */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.callback = callback;
	}

	/** A request for the user signed in to session ("me"). */
	public static Request newMeRequest(final Session session, final GraphUserCallback callback)
	{
		return new Request(session, "me", null, null, new Callback() {
			@Override
			public void onCompleted(Response response)
			{
				callback.onCompleted(session.isOpened() ? ME : null, response);
			}
		});
	}

	/** Runs the request; its callback gets the response on the main thread. */
	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				Request.this.callback.onCompleted(new Response());
			}
		});
	}
}
