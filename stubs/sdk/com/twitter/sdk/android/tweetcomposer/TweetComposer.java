// Stand-in for Twitter Kit's tweet composer (Fabric kit), which no registry here serves: the builder hands back
// the plain ACTION_SEND intent with the tweet's text and link, of the kind the composer starts.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {

	public static class Builder {

		private String text = "";
		private URL url;

		public Builder(Context context) {
		}

		public Builder text(String text) {
			this.text = text == null ? "" : text;
			return this;
		}

		public Builder url(URL url) {
			this.url = url;
			return this;
		}

		public Intent createIntent() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : (text + " " + url).trim());
			return intent;
		}
	}
}
