// Stand-in for the Facebook Android SDK's com.facebook.SessionState: the states a Session
// stand-in passes through.
package com.facebook;

/**
 * The state of a Session.
 */
public enum SessionState
{
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
