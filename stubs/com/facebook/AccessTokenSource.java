// Stand-in for the Facebook Android SDK's com.facebook.AccessTokenSource: only the type is used
// (the app passes null), so it names no source.
package com.facebook;

/**
 * Where an access token came from.
 */
public enum AccessTokenSource
{
}
