package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Runs when the remove-recording dialog is cancelled, such as by Back. It only logs, and
 * nothing is removed.
 */
class RemoveRecordingCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;

	RemoveRecordingCancelListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemoveRecording", "Canceled", 0l);
	}

}
