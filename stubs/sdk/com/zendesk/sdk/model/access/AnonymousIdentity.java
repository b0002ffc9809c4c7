// Stand-in for the Zendesk SDK's anonymous identity, which no registry here serves: nothing is sent anywhere; it keeps the identifiers it is given.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
	public String emailIdentifier, externalIdentifier;

	public static class Builder {
		private final AnonymousIdentity identity = new AnonymousIdentity();

		public Builder withEmailIdentifier(String emailIdentifier) {
			identity.emailIdentifier = emailIdentifier;
			return this;
		}

		public Builder withExternalIdentifier(String externalIdentifier) {
			identity.externalIdentifier = externalIdentifier;
			return this;
		}

		public Identity build() {
			return identity;
		}
	}
}
