package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Runs when the remove-photo dialog is cancelled, such as by Back. It only logs, and
 * nothing is removed.
 */
class RemovePhotoCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;

	RemovePhotoCancelListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemovePhoto", "Canceled", 0l);
	}

}
