/*
 * Replaces the screen content with a sign-up form and records the click in both analytics
 * services.
 */
package com.lorrebex.signin;

import android.support.v4.app.FragmentTransaction;

import com.lorrebex.sync.FormType;
import com.google.analytics.tracking.android.EasyTracker;

class SignUpRunnable implements Runnable {
	final SignUpClickListener listener;
	
	SignUpRunnable(SignUpClickListener signUpClickListener) {
		listener = signUpClickListener;
	}

	@Override
	public void run() {
		// getFragmentManager() is null once the fragment is detached; then the swap is skipped but
		// the click is still tracked.
		if (listener.fragment.getFragmentManager() != null) {
			// The back-stack entry lets the back key undo this replace and show the slideshow
			// again.
			listener.fragment.getFragmentManager().beginTransaction()
				.replace(android.R.id.content, listener.fragment.createSignInFragment(FormType.SignUp), SignInFragment.class.getSimpleName())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(SlideshowFragment.class.getSimpleName())
				.commit();
		}
		//track the click
    	EasyTracker.getTracker().sendEvent("SignIn", "Disambiguation", "SignUp", 0L);
    	listener.fragment.metrics.trackEvent("Onboarding Create Account Clicked", listener.fragment.metricsParams);
	}
}
