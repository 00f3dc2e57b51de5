/*
 * A click posts a SignUpRunnable, so the fragment swap happens after the click callback returns.
 */
package com.lorrebex.signin;

import android.view.View;

class SignUpClickListener implements View.OnClickListener {
	final SlideshowFragment fragment;
	
	SignUpClickListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new SignUpRunnable(this));
	}
}
