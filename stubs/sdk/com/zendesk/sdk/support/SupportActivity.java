// Stand-in for the Zendesk SDK's help-centre screen, which no registry here serves: an Activity that opens.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SupportActivity extends Activity {

	public static class Builder {

		public void show(Context context) {
			context.startActivity(new Intent(context, SupportActivity.class));
		}
	}
}
