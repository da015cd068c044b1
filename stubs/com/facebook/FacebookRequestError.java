// Stand-in for the Facebook Android SDK's com.facebook.FacebookRequestError, the type of
// Response.getError(); the stand-in makes none.
package com.facebook;

/**
 * The error of a failed Graph API request.
 */
public class FacebookRequestError
{
	private String errorMessage;

	/** The error's message. */
	public String getErrorMessage()
	{
		return this.errorMessage;
	}
}
