// Stand-in for Twitter Kit's user model, which no registry here serves: neutral and empty values (no personal data).
package com.twitter.sdk.android.core.models;

public class User {
	public String email = "";
	public int friendsCount;
	public String location = "";
	public String name = "";
}
