/*
 * When the email field loses focus while holding text, any delayed email warning is cancelled and
 * reposted for the next pass, so it runs once.
 */
package com.lorrebex.signin;

import android.view.View;

class EmailFocusListener implements View.OnFocusChangeListener {
	final SignInFragment fragment;
	
	EmailFocusListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && fragment.emailField.length() > 0) {
			fragment.emailField.removeCallbacks(fragment.emailWarningRunnable);
			fragment.emailField.post(fragment.emailWarningRunnable);
		}
	}
}
