/*
 * Runs after the click returns and forwards it to the slideshow fragment's onNeverAgainClicked
 * handler.
 */
package com.lorrebex.signin;

class PreviousSlideRunnable implements Runnable {
	final PreviousSlideListener listener;
	
	PreviousSlideRunnable(PreviousSlideListener previousSlideListener) {
		listener = previousSlideListener;
	}

	@Override
	public void run() {
		listener.fragment.onNeverAgainClicked();
	}
}
