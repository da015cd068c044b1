// Stand-in for the Facebook Android SDK's com.facebook.HttpMethod.
package com.facebook;

/**
 * The HTTP method of a Graph request.
 */
public enum HttpMethod
{
	POST
}
