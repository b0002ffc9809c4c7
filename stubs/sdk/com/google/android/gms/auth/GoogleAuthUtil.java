// Stand-in for Google Play services auth, which no registry here serves: the token is a local one made from the
// account name (URL-safe Base64 of it after "local."), for the user-info URL on this machine to answer. Local tokens
// are not cached, so invalidating one has nothing to drop.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return "local." + Base64.encodeToString(accountName.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static void invalidateToken(Context context, String token) {
	}
}
