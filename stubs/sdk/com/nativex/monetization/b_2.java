// Stand-in for the NativeX monetization SDK (MonetizationManager, obfuscated com.nativex.monetization.b), which no
// registry here serves: a session starts, and every ad request is answered "no ad available" through the app's listener.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.monetization.f.a_2;
import com.nativex.monetization.f.d;
import com.nativex.monetization.g.h;
import com.nativex.monetization.g.j;

public class b_2 {

	/** createSession(context, appId, publisherUserId, listener): no offer wall here */
	public static void a(Context context, String appId, String publisherUserId, j listener) {
		listener.a(true, false, "local");
	}

	/** fetchAd(activity, placement, listener) */
	public static void b(Activity activity, d placement, h listener) {
		listener.a(a_2.NO_AD, null, "No ad available");
	}

	/** showReadyAd(activity, placement, listener): none was fetched */
	public static void a(Activity activity, d placement, h listener) {
		listener.a(a_2.NO_AD, null, "No ad available");
	}
}
