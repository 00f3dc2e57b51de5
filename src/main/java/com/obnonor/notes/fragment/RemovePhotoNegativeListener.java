package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Declining the remove-photo prompt closes it and logs the choice. The media is kept.
 */
class RemovePhotoNegativeListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;

	RemovePhotoNegativeListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemovePhoto", "Negative", 0l);
	}

}
