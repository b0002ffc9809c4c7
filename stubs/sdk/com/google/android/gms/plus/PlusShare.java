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

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder addStream(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", contentUrl.toString());
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
