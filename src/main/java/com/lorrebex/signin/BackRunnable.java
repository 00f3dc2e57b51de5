/*
 * Toggles the fragment's form mode, passing getActivity(), which is null if the fragment has
 * detached.
 */
package com.lorrebex.signin;

class BackRunnable implements Runnable {
	final BackClickListener listener;
	
	BackRunnable(BackClickListener backClickListener) {
		listener = backClickListener;
	}

	@Override
	public void run() {
		listener.fragment.toggleFormMode(listener.fragment.getActivity());
	}
}
