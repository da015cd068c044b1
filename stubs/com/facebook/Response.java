// Stand-in for the Facebook Android SDK's com.facebook.Response: the Request stand-in sends
// nothing, so no response carries an error.
package com.facebook;

/**
 * The response to a Graph API request.
 */
public class Response
{
	/** The request's error: always null here. */
	public FacebookRequestError getError()
	{
		return null;
	}
}
