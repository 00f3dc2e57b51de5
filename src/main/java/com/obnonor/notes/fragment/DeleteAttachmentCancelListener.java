/*
 * Handles a cancelled delete-attachment dialog, for example by the back key, by dismissing it and
 * sending a "Canceled" analytics event; no attachment is deleted.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteAttachmentCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;

	DeleteAttachmentCancelListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "DeleteAttachment", "Canceled", 0l);
	}

}
