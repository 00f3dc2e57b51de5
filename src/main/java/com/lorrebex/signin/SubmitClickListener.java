/*
 * A click posts a SubmitRunnable, so the Google sign-in starts after the click callback returns.
 */
package com.lorrebex.signin;

import android.view.View;

class SubmitClickListener implements View.OnClickListener {
	final SignInFragment fragment;
	
	SubmitClickListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new SubmitRunnable(this));
	}
}
