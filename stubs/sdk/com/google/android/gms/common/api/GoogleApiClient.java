// Stand-in for Google Play services' API client (obfuscated method names as the app calls them), which no registry
// here serves: connecting answers as for the account signed in on this machine, at once, with onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	private final ConnectionCallbacks callbacks;
	private boolean connected;

	private GoogleApiClient(ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/** connect() */
	public void b() {
		if (!connected) {
			connected = true;
			if (callbacks != null) {
				callbacks.onConnected(null);
			}
		}
	}

	/** disconnect() */
	public void c() {
		connected = false;
	}

	/** isConnected() */
	public boolean d() {
		return connected;
	}

	/** isConnecting(): connecting never waits here */
	public boolean e() {
		return false;
	}

	public static class Builder {

		private ConnectionCallbacks callbacks;

		public Builder(Context context) {
		}

		/** addConnectionCallbacks(callbacks) */
		public Builder a(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		/** addOnConnectionFailedListener(listener): connecting never fails here */
		public Builder a(OnConnectionFailedListener listener) {
			return this;
		}

		/** addApi(api, options) */
		public <O> Builder a(Api<O> api, O options) {
			return this;
		}

		/** build() */
		public GoogleApiClient b() {
			return new GoogleApiClient(callbacks);
		}
	}

	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}
}
