/*
 * Replaces the screen content with a sign-in form and records the click in both analytics
 * services.
 */
package com.lorrebex.signin;

import android.support.v4.app.FragmentTransaction;

import com.lorrebex.sync.FormType;
import com.google.analytics.tracking.android.EasyTracker;

class SignInRunnable implements Runnable {
	final SignInClickListener listener;
	
	SignInRunnable(SignInClickListener signInClickListener) {
		listener = signInClickListener;
	}

	@Override
	public void run() {
		// getFragmentManager() is null once the fragment is detached; then the swap is skipped but
		// the click is still tracked.
		if (listener.fragment.getFragmentManager() != null) {
			// The back-stack entry lets the back key undo this replace and show the slideshow
			// again.
			listener.fragment.getFragmentManager().beginTransaction()
				.replace(android.R.id.content, listener.fragment.createSignInFragment(FormType.SignIn), SignInFragment.class.getSimpleName())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.addToBackStack(SlideshowFragment.class.getSimpleName())
				.commit();
		}
		//track the click
    	EasyTracker.getTracker().sendEvent("SignIn", "Disambiguation", "SignIn", 0L);
    	listener.fragment.metrics.trackEvent("Onboarding Sign In Clicked", listener.fragment.metricsParams);
	}
}
