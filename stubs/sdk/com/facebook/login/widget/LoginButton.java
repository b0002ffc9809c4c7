// Stand-in for the Facebook SDK's login button, which cannot be had here: a plain Button that, when clicked, runs the
// app's own click listener (as the SDK's does), signs in at once with a new current access token and hands the
// result to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

	private FacebookCallback<LoginResult> callback;
	private View.OnClickListener externalListener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (externalListener != null) {
					externalListener.onClick(v);
				}
				AccessToken accessToken = new AccessToken();
				AccessToken.setCurrentAccessToken(accessToken);
				if (callback != null) {
					callback.onSuccess(new LoginResult(accessToken));
				}
			}
		});
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		externalListener = listener;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}
}
