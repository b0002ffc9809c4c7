// Stand-in for Google Play services' connection result, which no registry here serves. The stand-in client never fails
// to connect, so none is ever made with an error: it reads as success with no resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	public int getErrorCode() {
		return SUCCESS;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
