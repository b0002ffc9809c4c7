// Stand-in for the Facebook SDK's callback manager, which cannot be had here: the stand-in login button and share dialog
// answer their callbacks at once, so no activity result is ever waiting for it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
