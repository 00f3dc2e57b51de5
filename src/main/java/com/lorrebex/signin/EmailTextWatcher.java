package com.lorrebex.signin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lorrebex.sync.FormType;

/**
 * Reports the first email keystroke to metrics and, in sign-up mode, clears or schedules the email
 * warning as the text changes.
 */
class EmailTextWatcher implements TextWatcher {
	final SignInFragment fragment;
	
	EmailTextWatcher(SignInFragment f) {
		fragment = f;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Matches an insertion at position 0 that replaces nothing, as when typing into an empty
		// field; emailTyped makes the event fire only once.
		if (!fragment.emailTyped && start == 0 && count == 0 && after > 0) {
			fragment.emailTyped = true;
			fragment.metrics.trackEvent("Email Field Start", fragment.getFormProps());
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//nothing to do
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (fragment.mode == FormType.SignUp && s != null) {
			if (s.length() == 0 || fragment.emailPattern.matcher(s.toString().trim()).matches()) {
				if (fragment.emailField != null) {
					fragment.emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					fragment.emailWarning.setVisibility(View.GONE);
				}
			} else {
				// Cancel-and-repost: a burst of non-matching edits such as typing "ab" yields one
				// warning run, 2500 ms after the last of them.
				fragment.emailField.removeCallbacks(fragment.emailWarningRunnable);
				fragment.emailField.postDelayed(fragment.emailWarningRunnable, 2500);
			}
		}
	}
}
