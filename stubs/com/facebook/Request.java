// Stand-in for the Facebook Android SDK's com.facebook.Request (a Graph API call): it sends
// nothing; executeAsync answers on the main thread with a response without error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

	private final Callback callback;

	/** A request of graphPath with parameters for session. */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.callback = callback;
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
