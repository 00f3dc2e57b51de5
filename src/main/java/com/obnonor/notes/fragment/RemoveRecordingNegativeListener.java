package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Declining the remove-recording prompt closes it and logs the choice. The media is kept.
 */
class RemoveRecordingNegativeListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;

	RemoveRecordingNegativeListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemoveRecording", "Negative", 0l);
	}

}
