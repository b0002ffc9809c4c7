// Stand-in for the Facebook SDK's access token, which cannot be had here: the stand-in login button makes the current one.
package com.facebook;

public class AccessToken {

	private static AccessToken current;

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}
