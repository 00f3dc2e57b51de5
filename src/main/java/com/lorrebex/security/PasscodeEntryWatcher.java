/*
 * Watches the passcode field and calls PasscodeFragment.onPasscodeEntered with the text whenever
 * an edit leaves it at exactly 4 characters; the other two callbacks do nothing.
 */
package com.lorrebex.security;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands a PasscodeFragment its entry once all 4 digits are typed.
 */
class PasscodeEntryWatcher implements TextWatcher {

	final PasscodeFragment	fragment;

	PasscodeEntryWatcher(PasscodeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Exactly 4, so clearing the field to 0 characters never triggers a check.
		if (s.length() == 4) {
			fragment.onPasscodeEntered(s.toString());
		}
	}
}
