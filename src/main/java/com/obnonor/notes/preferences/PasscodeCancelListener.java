/*
 * Cancel handler for the passcode-set dialog that dismisses it and logs a Canceled event. Android
 * calls it when the dialog is canceled rather than closed by a button.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class PasscodeCancelListener implements OnCancelListener {

		final NotePreferencesController owner;
		
		PasscodeCancelListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "PasscodeSet", "Canceled", 0L);	
		}
	}
