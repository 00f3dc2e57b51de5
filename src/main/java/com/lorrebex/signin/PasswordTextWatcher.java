/*
 * Reports the first password keystroke to metrics and, in sign-up mode, clears or schedules the
 * password warning as the text changes.
 */
package com.lorrebex.signin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lorrebex.sync.FormType;

class PasswordTextWatcher implements TextWatcher {
	final SignInFragment fragment;
	
	PasswordTextWatcher(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Fires once, on an insertion at position 0 that replaces nothing, such as the first
		// character typed into an empty field.
		if (!fragment.passwordTyped && start == 0 && count == 0 && after > 0) {
			fragment.passwordTyped = true;
			fragment.metrics.trackEvent("Password Field Start", fragment.getFormProps());
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//nothing to do here
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (fragment.mode == FormType.SignUp && s != null) {
			final int len = s.length();
			// Lengths 0 and 6 or more clear the warning; 1 to 5, e.g. "abc" at 3, schedule it 1000
			// ms after the last such edit.
			if (len == 0 || len >= 6) {
				if (fragment.passwordField != null) {
					fragment.passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					fragment.passwordWarning.setVisibility(View.GONE);
				}
			} else {
				fragment.passwordField.removeCallbacks(fragment.passwordWarningRunnable);
				fragment.passwordField.postDelayed(fragment.passwordWarningRunnable, 1000);
			}
		}
	}
}
