/*
 * Defers the form-mode toggle: a click posts a BackRunnable to the clicked view's queue.
 */
package com.lorrebex.signin;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final SignInFragment fragment;
	
	BackClickListener(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
        v.post(new BackRunnable(this));
	}
}
