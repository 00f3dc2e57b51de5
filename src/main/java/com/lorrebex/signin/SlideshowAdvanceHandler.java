/*
 * Delivers the slideshow's automatic advance. Message 0 finds the SlideshowFragment by its tag in
 * the weakly held activity and moves it on one page; other messages go to the default Handler.
 */
package com.lorrebex.signin;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

class SlideshowAdvanceHandler extends Handler {

	/**
	 * Weak reference, so delayed advance messages do not keep a finished activity alive.
	 */
	WeakReference<?>	activityRef;

	SlideshowAdvanceHandler(SignInActivity activity) {
		activityRef = new WeakReference<SignInActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		if ((activityRef != null) && (activityRef.get() != null)) {
			SignInActivity activity = (SignInActivity) activityRef.get();
			if (activity == null) {
				super.handleMessage(msg);
			} else {
				switch (msg.what) {
					case 0:
						// Drops any other pending advance first. advancePage then queues exactly
						// one new message.
						removeMessages(0);
						if (activity.getSupportFragmentManager() != null) {
							Fragment f = activity.getSupportFragmentManager()
									.findFragmentByTag(SlideshowFragment.class
											.getSimpleName());
							// instanceof also rejects null, so nothing happens when no fragment
							// has that tag.
							if (f instanceof SlideshowFragment) {
								((SlideshowFragment) f).advancePage();
							}
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		} else {
			super.handleMessage(msg);
		}
	}
}
