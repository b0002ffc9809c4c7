// Stand-in for the Facebook SDK's Graph API request, which cannot be had here: with no network, the "me" request answers
// at once with the signed-in user's object holding no fields (no personal data).
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

	private final GraphJSONObjectCallback callback;

	private GraphRequest(GraphJSONObjectCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		callback.onCompleted(new JSONObject(), new GraphResponse());
	}

	public interface GraphJSONObjectCallback {

		void onCompleted(JSONObject object, GraphResponse response);
	}
}
