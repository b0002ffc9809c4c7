// Stand-in for the Google+ share builder (shut down; no registry here serves it): it hands back the plain ACTION_SEND
// intent with the text, type, image and link, of the kind the service starts.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		/** setText(text) */
		public Builder a(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		/** setType(mimeType) */
		public Builder a(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		/** addStream(uri) */
		public Builder b(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		/** setContentUrl(uri) */
		public Builder c(Uri contentUrl) {
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", contentUrl.toString());
			return this;
		}

		/** getIntent() */
		public Intent a() {
			return intent;
		}
	}
}
