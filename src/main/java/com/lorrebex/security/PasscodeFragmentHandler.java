/*
 * Forwards message 0 to the passcode fragment's resumeLockout. Any other message goes to the
 * default Handler.
 */
package com.lorrebex.security;

import android.os.Handler;
import android.os.Message;

class PasscodeFragmentHandler extends Handler {

	/**
	 * Strong reference, unlike the activity handlers, so pending messages keep the fragment
	 * reachable.
	 */
	final PasscodeFragment	fragment;

	PasscodeFragmentHandler(PasscodeFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				fragment.resumeLockout();
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
}
