/*
 * Opens a web page with a VIEW intent: in sign-in mode the server's forgot-password page,
 * otherwise the terms-of-use URL.
 */
package com.lorrebex.signin;

import android.content.Intent;
import android.net.Uri;

import com.lorrebex.sync.FormType;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;

class TermsRunnable implements Runnable {
	final TermsClickListener listener;
	
	TermsRunnable(TermsClickListener termsClickListener) {
		listener = termsClickListener;
	}

	@Override
	public void run() {
		// Without an activity there is no context to build the URL or start the intent, so nothing
		// happens.
		if (listener.fragment.getActivity() != null) {
	        Uri target;
	        if (listener.fragment.mode == FormType.SignIn) {
	        	target = Uri.parse(NotePreferencesController.getServerUrl(listener.fragment.getActivity()) + "/forgotPasswordMobile.action");
	        } else {
	        	target = Uri.parse(listener.fragment.getString(R.string.catch_terms_of_use_url));
	        }
	        Intent intent=new Intent(Intent.ACTION_VIEW, target);
	        // This flag clears the opened activity from the task when the task is reset.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        listener.fragment.startActivity(intent);
		}
	}
}
