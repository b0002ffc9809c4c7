// Stand-in for Twitter Kit's login button, which no registry here serves: a plain Button that, when clicked, signs in
// at once as this machine's user (a session with a neutral local id) and hands the session to the registered callback.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.success(new Result<TwitterSession>(new TwitterSession(0L)));
				}
			}
		});
	}

	public void setCallback(Callback<TwitterSession> callback) {
		this.callback = callback;
	}

	/** The sign-in above opens no screen, so no result is ever waiting here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
