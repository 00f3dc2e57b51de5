/*
 * Sign-out option that signs out with true, then starts the ClearNotes screen and logs that notes
 * were cleared.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import com.obnonor.notes.ClearNotes;

class SignOutClearNotesListener implements OnClickListener {

		final NotePreferencesController owner;
		
		SignOutClearNotesListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// signOut has returned before ClearNotes is launched, so the clearing screen starts
			// after the sign-out call.
			owner.signOut(true);
			owner.activity.startActivity(new Intent(owner.activity, ClearNotes.class));
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SignOutDialogClearedNotes", "", 0L);			
		}
	}
