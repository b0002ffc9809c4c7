// Stand-in for NativeX's ad description (mraid.AdInfo, obfuscated i.a), which no registry here serves.
package com.nativex.monetization.i;

public class a_2 {
}
