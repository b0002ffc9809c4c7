// Stand-in for Twitter Kit's tweet model (core.models.Tweet, obfuscated core.a.i), which no registry here serves.
// Only its author (z) is read; the author's values are neutral and empty.
package com.twitter.sdk.android.core.models;

public class Tweet {

	/** user */
	public final User z = new User();

	public static class User {
		/** email */
		public String a = "";
		/** friendsCount */
		public int b;
		/** location */
		public String c = "";
		/** name */
		public String d = "";
	}
}
