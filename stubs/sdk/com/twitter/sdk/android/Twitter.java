// Stand-in for the Twitter Kit (Fabric kit), which no registry here serves: started with the app's keys, it needs nothing else.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

	public Twitter(TwitterAuthConfig authConfig) {
	}
}
