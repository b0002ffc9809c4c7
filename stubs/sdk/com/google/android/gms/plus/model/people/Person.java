// Stand-in for the Google+ person model, which no registry here serves: the signed-in person with neutral values
// (no personal data).
package com.google.android.gms.plus.model.people;

public class Person {

	public String getDisplayName() {
		return "";
	}

	public int getCircledByCount() {
		return 0;
	}
}
