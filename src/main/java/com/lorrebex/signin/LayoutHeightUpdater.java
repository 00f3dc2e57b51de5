/*
 * Runnable that records the root view's current height in the sign-in fragment, then calls its
 * logo-in animation.
 */
package com.lorrebex.signin;

class LayoutHeightUpdater implements Runnable {

	final SignInFragment	fragment;

	LayoutHeightUpdater(SignInFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.parentHeight = fragment.rootView.getHeight();
		fragment.animateLogoIn();
	}
}
