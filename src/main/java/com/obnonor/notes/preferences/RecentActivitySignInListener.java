/*
 * Positive handler for the recent-activity sign-in dialog. It dismisses the dialog, opens the
 * sign-in slideshow action and logs the Positive outcome under RecentActivityNeedSignIn.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

class RecentActivitySignInListener implements OnClickListener {

		final NotePreferencesController owner;
		
		RecentActivitySignInListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			owner.activity.startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "RecentActivityNeedSignIn", "Positive", 0L);	
		}
	}
