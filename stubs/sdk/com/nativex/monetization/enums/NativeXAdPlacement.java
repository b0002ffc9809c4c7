// Stand-in for NativeX's ad placements (com.nativex.monetization.enums.NativeXAdPlacement), which no registry here serves.
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
	Main_Menu_Screen
}
