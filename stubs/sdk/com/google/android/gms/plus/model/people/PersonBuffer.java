// Stand-in for the Google+ person buffer, which no registry here serves: the visible-people list, that holds nobody.
package com.google.android.gms.plus.model.people;

public class PersonBuffer {

	/** It holds nothing to release. */
	public void close() {
	}
}
