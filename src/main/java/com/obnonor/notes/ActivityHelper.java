package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obnonor.notes.fragment.SignInFragment;

import java.lang.ref.WeakReference;

/**
 * Runs SignIn's delayed form messages on the main thread: 1 shows the email warning, 2 the
 * password warning of the sign-in form.
 */
public class ActivityHelper extends Handler {

	/** A weak reference to the activity, so that the handler does not leak it. */
	final WeakReference<SignIn> signInRef;

	ActivityHelper(SignIn signIn) {
		signInRef = new WeakReference<SignIn>(signIn);
	}

	@Override
	public void handleMessage(Message msg) {
		final SignIn signIn = signInRef.get();
		final SignInFragment form = signIn == null ? null
			: (SignInFragment) signIn.getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (form == null || form.getView() == null) {
			super.handleMessage(msg);
			return;
		}

		switch (msg.what) {
		case 1:
			form.emailWarning.setVisibility(View.VISIBLE);
			break;
		case 2:
			form.passwordWarning.setVisibility(View.VISIBLE);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
