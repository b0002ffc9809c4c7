// Stand-in for the Zendesk support SDK (1.x), which no registry here serves: set-up succeeds locally, with no network.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.service.ZendeskCallback;

public enum ZendeskConfig {

	INSTANCE;

	public Identity identity;	// the user's identity as the app set it

	public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId, ZendeskCallback<String> callback) {
		callback.onSuccess("");
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public void setContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
	}
}
