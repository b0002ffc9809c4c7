// Stand-in for NativeX's session listener (com.nativex.monetization.listeners.SessionListener), which no registry here serves.
package com.nativex.monetization.listeners;

public interface SessionListener {

	void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId);
}
