package com.lorrebex.security;

import android.view.View;

/**
 * "Forgot your passcode?": asks for the account password instead.
 */
class PasscodeForgotListener implements View.OnClickListener {

	final PasscodeFragment	fragment;

	PasscodeForgotListener(PasscodeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showPassword();
	}
}
