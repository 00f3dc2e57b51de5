/*
 * Turns the keyboard's Done action into a deferred tap on the sign-up button; other editor actions
 * are ignored.
 */
package com.lorrebex.signin;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
	final SignInFragment fragment;
	
	EditorActionListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			fragment.signUpButton.post(new EditorActionRunnable(this));
		}
		// False leaves the event unconsumed, so the default IME handling still runs.
		return false;
	}
}
