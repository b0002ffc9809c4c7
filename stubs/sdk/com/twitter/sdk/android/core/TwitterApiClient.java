// Stand-in for Twitter Kit's API client, which no registry here serves: its services answer locally, with no network.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

	public TwitterApiClient(TwitterSession session) {
	}

	public StatusesService getStatusesService() {
		return new StatusesService();
	}
}
