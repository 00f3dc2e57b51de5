/*
 * Sign-out option that calls signOut with false and, unlike SignOutClearNotesListener, starts no
 * ClearNotes screen, then logs that notes were kept.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class SignOutKeepNotesListener implements OnClickListener {

		final NotePreferencesController owner;
		
		SignOutKeepNotesListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			owner.signOut(false);
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SignOutDialogKeptNotes", "", 0L);
		}
	}
