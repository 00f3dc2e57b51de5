/*
 * Forwards the posted click to the slideshow fragment's onDeferClicked handler.
 */
package com.lorrebex.signin;

class NextSlideRunnable implements Runnable {
	final NextSlideListener listener;
	
	NextSlideRunnable(NextSlideListener nextSlideListener) {
		listener = nextSlideListener;
	}

	@Override
	public void run() {
		listener.fragment.onDeferClicked();
	}
}
