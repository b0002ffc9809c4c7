// Stand-in for Twitter Kit's result callback (obfuscated method names as the app calls them), which no registry here serves.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

	/** success(result) */
	public abstract void a(Result<T> result);

	/** failure(exception) */
	public abstract void a(TwitterException exception);
}
