// Stand-in for the Zopim live-chat SDK (1.x), which no registry here serves: set-up needs nothing locally; it keeps the visitor's details.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
	public static VisitorInfo visitorInfo;	// the visitor's details as the app set them

	public static DefaultConfig init(String accountKey) {
		return new DefaultConfig();
	}

	public static void setVisitorInfo(VisitorInfo visitorInfo) {
		ZopimChat.visitorInfo = visitorInfo;
	}

	public static class DefaultConfig {

		public void build() {
		}
	}

	public static class SessionConfig {

		public SessionConfig department(String department) {
			return this;
		}
	}
}
