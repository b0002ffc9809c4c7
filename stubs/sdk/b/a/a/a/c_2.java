// Stand-in for Fabric core (io.fabric.sdk.android.Fabric, obfuscated b.a.a.a.c): no registry here serves it.
// Starting the kits needs nothing on this machine; none of them keeps any state.
package b.a.a.a;

import android.content.Context;

public class c_2 {

	/** Fabric.with(context, kits...) */
	public static void a(Context context, Object... kits) {
	}
}
