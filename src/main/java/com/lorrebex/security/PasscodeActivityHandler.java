/*
 * Handles messages for a passcode-protected activity. Message 0 flags the activity to ignore its
 * next stop and opens the Passcode screen with a request action.
 */
package com.lorrebex.security;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class PasscodeActivityHandler extends Handler {

	/**
	 * Weak reference, so a queued message does not keep a finished activity alive. Once it is
	 * cleared, every message falls through to the default Handler.
	 */
	WeakReference<?>	activityRef;

	PasscodeActivityHandler(PasscodeProtectedActivity activity) {
		activityRef = new WeakReference<PasscodeProtectedActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		if ((activityRef != null) && (activityRef.get() != null)) {
			PasscodeProtectedActivity activity = (PasscodeProtectedActivity) activityRef.get();
			switch (msg.what) {
				case 0:
					// Set before the launch, because opening Passcode is what stops this activity
					// next.
					activity.ignoreNextStop = true;
					activity.startActivity(new Intent("com.obnonor.notes.Passcode.action.REQUEST", null, activity,
							Passcode.class));
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		} else {
			super.handleMessage(msg);
		}
	}
}
