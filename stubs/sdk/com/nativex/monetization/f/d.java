// Stand-in for NativeX's ad placements (enums.NativeXAdPlacement, obfuscated f.d), which no registry here serves.
package com.nativex.monetization.f;

public enum d {
	Main_Menu_Screen
}
