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

		/** text(String) */
		public Builder a(String text) {
			this.text = text == null ? "" : text;
			return this;
		}

		/** url(URL) */
		public Builder a(URL url) {
			this.url = url;
			return this;
		}

		/** createIntent() */
		public Intent a() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : (text + " " + url).trim());
			return intent;
		}
	}
}
