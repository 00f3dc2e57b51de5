/*
 * Cancel button handler for the Google explanation dialog. It dismisses the dialog and records the
 * cancel, and starts no login.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class GoogleExplanationCancelListener implements OnClickListener {

		final NotePreferencesController owner;
		
		GoogleExplanationCancelListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "GoogleExplanationCanceled", "", 0L);
		}

	}
