// Stand-in for Twitter Kit's app credentials, which no registry here serves: nothing here talks to Twitter, so the keys are not kept.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
	}
}
