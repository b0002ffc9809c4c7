// Stand-in for the session manager of Twitter's core kit (com.twitter.sdk.android.core.SessionManager, the type of
// Digits.getSessionManager()), which no registry here serves: no Digits session is kept on this machine, so clearing it
// has nothing to clear.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

	public void clearActiveSession() {
	}
}
