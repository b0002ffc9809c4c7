// Stand-in for the Digits kit (phone verification, a Fabric kit), which no registry here serves: started with the app, it needs nothing.
// With no SMS service here, authenticate takes the number the user typed as verified.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.SessionManager;

public class Digits {

	private static final SessionManager<DigitsSession> sessionManager = new SessionManager<DigitsSession>();

	public static SessionManager<DigitsSession> getSessionManager() {
		return sessionManager;
	}

	public static void authenticate(AuthCallback callback, String phoneNumber) {
		callback.success(new DigitsSession(phoneNumber), phoneNumber);
	}
}
