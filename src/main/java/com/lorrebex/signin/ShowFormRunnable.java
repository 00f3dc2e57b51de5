/*
 * Runs the sign-in fragment's name validation when posted or run.
 */
package com.lorrebex.signin;

class ShowFormRunnable implements Runnable {
	final SignInFragment fragment;
	
	ShowFormRunnable(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void run() {
		fragment.validateName();
	}
}
