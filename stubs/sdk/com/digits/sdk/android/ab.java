// Stand-in for Digits' session manager (obfuscated com.digits.sdk.android.ab, as the app calls it), which no registry
// here serves: no Digits session is kept on this machine, so clearing it has nothing to clear.
package com.digits.sdk.android;

public class ab {

	private static final ab instance = new ab();

	/** Digits.getSessionManager() */
	public static ab f() {
		return instance;
	}

	/** clearActiveSession() */
	public void c() {
	}
}
