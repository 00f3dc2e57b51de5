package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the Facebook SDK 3 login button (the sign-in service itself is not rebuilt): a plain
 * button; pressing it opens no session.
 */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The fragment that would receive the login result. */
	public void setFragment(Fragment fragment) {
	}

	/** Would set the login or logout label; the button keeps the text it was given. */
	public void setButtonText() {
	}
}
