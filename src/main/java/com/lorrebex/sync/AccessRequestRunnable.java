package com.lorrebex.sync;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Starts the account manager's access screen for a Google token, with request code 2.
 */
class AccessRequestRunnable implements Runnable {
	final Fragment fragment;
	final Intent intent;

	AccessRequestRunnable(Fragment fragment, Intent intent) {
		this.fragment = fragment;
		this.intent = intent;
	}

	@Override
	public void run() {
		fragment.startActivityForResult(intent, 2);
	}
}
