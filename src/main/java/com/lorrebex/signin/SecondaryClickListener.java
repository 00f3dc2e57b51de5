/*
 * A click posts a SecondaryRunnable, deferring form submission until after the click callback
 * returns.
 */
package com.lorrebex.signin;

import android.view.View;

class SecondaryClickListener implements View.OnClickListener {
	final SignInFragment fragment;
	
	SecondaryClickListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new SecondaryRunnable(this));
	}
}
