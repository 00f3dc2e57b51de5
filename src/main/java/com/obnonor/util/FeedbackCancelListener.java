package com.obnonor.util;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.n;

final class FeedbackCancelListener implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs on back press or touching outside, not on the Cancel button.
		dialog.dismiss();
    	n.b().a(
				"Dialog", 
				"FeedbackComposer",
				"Canceled",
				(long) 0);     
	}
}
