/*
 * When the password field loses focus while holding text, any delayed password warning is
 * cancelled and reposted for the next pass, so it runs once.
 */
package com.lorrebex.signin;

import android.view.View;

class PasswordFocusListener implements View.OnFocusChangeListener {
	final SignInFragment fragment;
	
	PasswordFocusListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && fragment.passwordField.length() > 0) {
			fragment.passwordField.removeCallbacks(fragment.passwordWarningRunnable);
			fragment.passwordField.post(fragment.passwordWarningRunnable);
		}
	}
}
