// Stand-in for the Facebook Android SDK's com.facebook.model.GraphUser: the user that a "me"
// request (Request.newMeRequest) answers with.
package com.facebook.model;

/**
 * A Facebook user.
 */
public interface GraphUser
{
	/** The user's Facebook id. */
	String getId();

	/** The user's full name. */
	String getName();
}
