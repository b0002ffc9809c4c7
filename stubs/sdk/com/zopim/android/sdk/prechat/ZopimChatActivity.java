// Stand-in for the Zopim SDK's chat screen, which no registry here serves: an Activity that opens.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zopim.android.sdk.api.ZopimChat;

public class ZopimChatActivity extends Activity {

	public static void startActivity(Context context, ZopimChat.SessionConfig config) {
		context.startActivity(new Intent(context, ZopimChatActivity.class));
	}
}
