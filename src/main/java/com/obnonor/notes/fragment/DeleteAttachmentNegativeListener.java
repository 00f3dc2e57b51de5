/*
 * Handles the delete-attachment dialog's negative button: it dismisses the dialog and records a
 * "Negative" analytics event, leaving the attachment untouched.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteAttachmentNegativeListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;

	DeleteAttachmentNegativeListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "DeleteAttachment", "Negative", 0l);
	}

}
