// Stand-in for NativeX's ad-event listener (listeners.OnAdEventV2, obfuscated g.h), which no registry here serves.
package com.nativex.monetization.g;

import com.nativex.monetization.f.a_2;

public interface h {

	/** onEvent(event, adInfo, message) */
	void a(a_2 event, com.nativex.monetization.i.a_2 adInfo, String message);
}
