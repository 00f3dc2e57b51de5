/*
 * Handles the delete-attachment dialog's positive button: it dismisses the dialog, asks the owning
 * fragment to delete the attachment whose id was captured at construction, then records a
 * "Positive" analytics event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteAttachmentPositiveListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final long attachmentId;

	DeleteAttachmentPositiveListener(CatchDialogFragment fragment,
			long attachmentId) {
		this.fragment = fragment;
		this.attachmentId = attachmentId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		fragment.deleteMedia(attachmentId);

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "DeleteAttachment", "Positive", 0l);
	}

}
