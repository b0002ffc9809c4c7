// Stand-in for Twitter Kit's signed-in session, which no registry here serves: it holds only a neutral local user id.
package com.twitter.sdk.android.core;

public class TwitterSession {

	private final long userId;

	public TwitterSession(long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
}
