// Stand-in for Google Play services auth (GoogleAuthUtil's obfuscated base com.google.android.gms.auth.b, as the app
// calls it), which no registry here serves: local tokens are not cached, so invalidating one has nothing to drop.
package com.google.android.gms.auth;

import android.content.Context;

public class b_2 {

	/** invalidateToken(context, token) */
	public static void a(Context context, String token) {
	}
}
