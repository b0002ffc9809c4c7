// Stand-in for NativeX's ad events (com.nativex.monetization.enums.AdEvent), which no registry here serves.
package com.nativex.monetization.enums;

public enum AdEvent {
	FETCHED, NO_AD, ERROR
}
