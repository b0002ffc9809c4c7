// Stand-in for the Facebook SDK (4.x), which cannot be had here (its support 27 dependencies are not served): nothing to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
