package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for Google Play services' sign-in button (the sign-in service itself is not rebuilt): a
 * plain button; its owner handles the click.
 */
public class SignInButton extends Button {

	public SignInButton(Context context) {
		super(context);
	}

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignInButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Would pick the button's size and colour scheme; the plain button keeps its look. */
	public void setStyle(int buttonSize, int colorScheme) {
	}
}
