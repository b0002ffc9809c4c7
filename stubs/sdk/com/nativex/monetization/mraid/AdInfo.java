// Stand-in for NativeX's ad description (com.nativex.monetization.mraid.AdInfo), which no registry here serves.
package com.nativex.monetization.mraid;

public class AdInfo {
}
