// Stand-in for the Zendesk SDK's anonymous identity, which no registry here serves: nothing is sent anywhere, so it keeps nothing.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

	public static class Builder {

		public Builder withEmailIdentifier(String emailIdentifier) {
			return this;
		}

		public Builder withExternalIdentifier(String externalIdentifier) {
			return this;
		}

		public Identity build() {
			return new AnonymousIdentity();
		}
	}
}
