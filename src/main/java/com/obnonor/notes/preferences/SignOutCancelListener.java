/*
 * Cancel handler for the sign-out dialog. It dismisses the dialog and logs the cancel, and never
 * calls signOut.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class SignOutCancelListener implements OnCancelListener {

		final NotePreferencesController owner;
		
		SignOutCancelListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SignOutDialogCanceled", "", 0L);
		}
	}
