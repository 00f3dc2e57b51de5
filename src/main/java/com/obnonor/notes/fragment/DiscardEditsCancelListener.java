/*
 * Handles a cancelled discard-edits dialog by dismissing it and recording a "Canceled" analytics
 * event; unlike the positive button, it does not finish the host activity.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DiscardEditsCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;

	DiscardEditsCancelListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "DiscardEdits", "Canceled", 0l);
	}

}
