/*
 * Runnable that records the logo view's current width and height in the sign-in fragment, then
 * calls its logo-in animation.
 */
package com.lorrebex.signin;

class LogoSizeUpdater implements Runnable {

	final SignInFragment	fragment;

	LogoSizeUpdater(SignInFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.logoWidth = fragment.logoView.getWidth();
		fragment.logoHeight = fragment.logoView.getHeight();
		fragment.animateLogoIn();
	}
}
