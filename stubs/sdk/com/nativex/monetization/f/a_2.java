// Stand-in for NativeX's ad events (enums.AdEvent, obfuscated f.a), which no registry here serves.
package com.nativex.monetization.f;

public enum a_2 {
	FETCHED, NO_AD, ERROR
}
