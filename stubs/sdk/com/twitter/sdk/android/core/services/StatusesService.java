// Stand-in for Twitter Kit's statuses service, which no registry here serves: with no network, it answers at once
// with a tweet whose author carries neutral empty values (no personal data).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

public class StatusesService {

	public void show(Long id, Boolean trimUser, Boolean includeMyRetweet, Boolean includeEntities, Callback<Tweet> callback) {
		callback.success(new Result<Tweet>(new Tweet()));
	}
}
