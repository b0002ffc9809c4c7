// Stand-in for the Zopim SDK's visitor details, which no registry here serves: no chat server is reached; it keeps the details it is given.
package com.zopim.android.sdk.model;

public class VisitorInfo {
	public String email, name, phoneNumber;

	public static class Builder {
		private final VisitorInfo info = new VisitorInfo();

		public Builder email(String email) {
			info.email = email;
			return this;
		}

		public Builder name(String name) {
			info.name = name;
			return this;
		}

		public Builder phoneNumber(String phoneNumber) {
			info.phoneNumber = phoneNumber;
			return this;
		}

		public VisitorInfo build() {
			return info;
		}
	}
}
