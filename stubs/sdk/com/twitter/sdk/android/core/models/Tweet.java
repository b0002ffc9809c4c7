// Stand-in for Twitter Kit's tweet model, which no registry here serves.
// Only its author (user) is read; the author's values are neutral and empty.
package com.twitter.sdk.android.core.models;

public class Tweet {

	public final User user = new User();
}
