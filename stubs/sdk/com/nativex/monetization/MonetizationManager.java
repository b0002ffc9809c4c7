// Stand-in for the NativeX monetization SDK (com.nativex.monetization.MonetizationManager), which no
// registry here serves: a session starts, and every ad request is answered "no ad available" through the app's listener.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;

public class MonetizationManager {

	/** No offer wall here. */
	public static void createSession(Context context, String appId, String publisherUserId, SessionListener listener) {
		listener.createSessionCompleted(true, false, "local");
	}

	public static void fetchAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
		listener.onEvent(AdEvent.NO_AD, null, "No ad available");
	}

	/** None was fetched. */
	public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
		listener.onEvent(AdEvent.NO_AD, null, "No ad available");
	}
}
