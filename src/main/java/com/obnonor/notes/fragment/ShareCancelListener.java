package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Runs when the share chooser is cancelled, such as by Back. It only logs, and nothing is shared.
 */
class ShareCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;
	final int dialogId;

	ShareCancelListener(CatchDialogFragment fragment, int dialogId) {
		this.fragment = fragment;
		this.dialogId = dialogId;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "Share", "Canceled", 0l);
	}

}
