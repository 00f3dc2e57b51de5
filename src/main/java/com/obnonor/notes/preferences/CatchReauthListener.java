/*
 * Dialog button handler that dismisses the dialog, opens the sign-in slideshow action when the
 * controller has an activity, and sends a reauth analytics event.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

class CatchReauthListener implements OnClickListener {
		final NotePreferencesController owner;
		
		CatchReauthListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The null check skips only the launch; the analytics event is still sent.
			if(null != owner.activity) {
				owner.activity.startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
			}
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "RequestingReauthCatch", "", 0L);
		}
	}
