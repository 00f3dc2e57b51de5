package com.lorrebex.signin;

/**
 * Calls startGoogleSignIn on the listener's fragment.
 */
class SubmitRunnable implements Runnable {
	final SubmitClickListener listener;
	
	SubmitRunnable(SubmitClickListener submitClickListener) {
		listener = submitClickListener;
	}

	@Override
	public void run() {
		listener.fragment.startGoogleSignIn();
	}
}
