/*
 * Posted from SubmitClickListener, so the sign-in call runs on a later pass of the clicked view's
 * message queue.
 */
package com.lorrebex.signin;

/**
 * Calls signInWithGoogle on the listener's fragment.
 */
class SubmitRunnable implements Runnable {
	final SubmitClickListener listener;
	
	SubmitRunnable(SubmitClickListener submitClickListener) {
		listener = submitClickListener;
	}

	@Override
	public void run() {
		listener.fragment.signInWithGoogle();
	}
}
