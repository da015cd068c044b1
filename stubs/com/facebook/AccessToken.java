// Stand-in for the Facebook Android SDK's com.facebook.AccessToken: a token kept from an older
// login, with the permissions it grants.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An access token and the permissions it grants.
 */
public class AccessToken
{
	final List<String> permissions;

	private AccessToken(List<String> permissions)
	{
		this.permissions = permissions != null ? permissions : new ArrayList<String>();
	}

	/** A token made from one kept elsewhere; permissions may be null (none). */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions)
	{
		return new AccessToken(permissions);
	}
}
