// Stand-in for Digits' verification callback, which no registry here serves.
package com.digits.sdk.android;

public interface AuthCallback {

	void success(DigitsSession session, String phoneNumber);

	void failure(DigitsException exception);
}
