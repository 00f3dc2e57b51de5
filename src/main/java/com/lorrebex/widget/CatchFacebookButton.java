/*
 * Subclasses the Facebook SDK login button, passing each constructor straight to the superclass,
 * and overrides setButtonText with an empty body so the button never sets its own label.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.widget.LoginButton;

public class CatchFacebookButton extends LoginButton {
	
	public CatchFacebookButton(Context context) {
		super(context);
	}

	public CatchFacebookButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CatchFacebookButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setButtonText() {
		// Do nothing
	}
}
