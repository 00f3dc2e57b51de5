/*
 * Click listener for the go button that passes each click to the PasscodeFragment it was built
 * with.
 */
package com.lorrebex.security;

import android.view.View;

/**
 * Checks the typed account password.
 */
class PasscodeGoListener implements View.OnClickListener {

	final PasscodeFragment	fragment;

	PasscodeGoListener(PasscodeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.checkPassword();
	}
}
