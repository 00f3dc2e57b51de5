/*
 * Runs on the sign-up button's queue and clicks it programmatically, firing whatever click
 * listener that button has.
 */
package com.lorrebex.signin;

class EditorActionRunnable implements Runnable {
	final EditorActionListener listener;
	
	EditorActionRunnable(EditorActionListener editorActionListener) {
		listener = editorActionListener;
	}

	@Override
	public void run() {
		listener.fragment.signUpButton.performClick();
	}
}
