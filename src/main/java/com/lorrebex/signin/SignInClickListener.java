/*
 * A click posts a SignInRunnable, so the fragment swap happens after the click callback returns.
 */
package com.lorrebex.signin;

import android.view.View;

class SignInClickListener implements View.OnClickListener {
	final SlideshowFragment fragment;
	
	SignInClickListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new SignInRunnable(this));
	}
}
