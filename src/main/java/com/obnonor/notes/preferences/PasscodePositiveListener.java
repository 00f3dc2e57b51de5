/*
 * Positive button handler for the passcode-set dialog. It dismisses the dialog, logs a Positive
 * PasscodeSet event and starts nothing else.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

class PasscodePositiveListener implements OnClickListener {

		final NotePreferencesController owner;
		
		PasscodePositiveListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "PasscodeSet", "Positive", 0L);	
		}
	}
