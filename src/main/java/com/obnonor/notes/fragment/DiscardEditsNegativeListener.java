/*
 * Handles the discard-edits dialog's negative button by dismissing it and recording a "Negative"
 * analytics event, without finishing the host activity.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DiscardEditsNegativeListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;

	DiscardEditsNegativeListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "DiscardEdits", "Negative", 0l);
	}

}
