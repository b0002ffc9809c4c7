// Stand-in for the Facebook SDK's link content, which cannot be had here: the stand-in share dialog posts nothing, so it keeps nothing.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

	public static class Builder {

		public Builder setContentTitle(String contentTitle) {
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent();
		}
	}
}
