// Stand-in for the Google+ person model (plus.model.people.Person, obfuscated plus.a.a.a), which no registry here
// serves: the signed-in person with neutral values (no personal data).
package com.google.android.gms.plus.model.people;

public class Person {

	/** getDisplayName() */
	public String f() {
		return "";
	}

	/** getCircledByCount() */
	public int e() {
		return 0;
	}
}
