// Stand-in for Google Play services' sign-in button, which no registry here serves: a plain FrameLayout (as the real one is).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
