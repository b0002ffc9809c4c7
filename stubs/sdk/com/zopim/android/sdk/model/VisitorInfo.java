// Stand-in for the Zopim SDK's visitor details, which no registry here serves: no chat server is reached, so it keeps nothing.
package com.zopim.android.sdk.model;

public class VisitorInfo {

	public static class Builder {

		public Builder email(String email) {
			return this;
		}

		public Builder name(String name) {
			return this;
		}

		public Builder phoneNumber(String phoneNumber) {
			return this;
		}

		public VisitorInfo build() {
			return new VisitorInfo();
		}
	}
}
