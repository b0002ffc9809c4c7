// Stand-in for Fabric core (io.fabric.sdk.android.Fabric): no registry here serves it.
// Starting the kits needs nothing on this machine; none of them keeps any state.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
