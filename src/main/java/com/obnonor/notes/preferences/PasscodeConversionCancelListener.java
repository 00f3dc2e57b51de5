/*
 * Cancel handler for the passcode conversion dialog. It dismisses the dialog and logs
 * ConversionCanceled under the PasscodeSet event, and does nothing else.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class PasscodeConversionCancelListener implements OnCancelListener {

		final NotePreferencesController owner;

		PasscodeConversionCancelListener(NotePreferencesController owner) {
			this.owner = owner;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "PasscodeSet", "ConversionCanceled", 0L);
		}
	}
