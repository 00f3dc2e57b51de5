/*
 * A click posts a TermsRunnable, so the link opens after the click callback returns.
 */
package com.lorrebex.signin;

import android.view.View;

class TermsClickListener implements View.OnClickListener {
	final SignInFragment fragment;
	
	TermsClickListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new TermsRunnable(this));
	}
}
