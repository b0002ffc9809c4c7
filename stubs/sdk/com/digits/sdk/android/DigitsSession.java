// Stand-in for a Digits verified-phone session, which no registry here serves. Its id stands for the Digits user id:
// here made from the verified number (the server replacement's mobile confirmation asks this class for it).
package com.digits.sdk.android;

public class DigitsSession {
	private final long id;

	public DigitsSession(String phoneNumber) {
		id = phoneNumber.hashCode() & 0xffffffffL;
	}

	public long getId() {
		return id;
	}
}
