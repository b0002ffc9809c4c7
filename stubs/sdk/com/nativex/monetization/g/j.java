// Stand-in for NativeX's session listener (listeners.SessionListener, obfuscated g.j), which no registry here serves.
package com.nativex.monetization.g;

public interface j {

	/** createSessionCompleted(success, isOfferWallEnabled, sessionId) */
	void a(boolean success, boolean isOfferWallEnabled, String sessionId);
}
