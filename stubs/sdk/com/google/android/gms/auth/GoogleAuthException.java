// Stand-in for Google Play services auth's failure type, which no registry here serves.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
