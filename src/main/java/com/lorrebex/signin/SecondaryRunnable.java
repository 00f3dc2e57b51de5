/*
 * Submits the sign-in fragment's form when the posted click runs.
 */
package com.lorrebex.signin;

class SecondaryRunnable implements Runnable {
	final SecondaryClickListener listener;
	
	SecondaryRunnable(SecondaryClickListener secondaryClickListener) {
		listener = secondaryClickListener;
	}

	@Override
	public void run() {
		listener.fragment.submitForm();
	}
}
