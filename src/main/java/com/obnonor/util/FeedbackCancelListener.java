/*
 * Dismisses the cancelled feedback dialog and reports a "Canceled" Dialog/FeedbackComposer
 * analytics event.
 */
package com.obnonor.util;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

final class FeedbackCancelListener implements DialogInterface.OnCancelListener {
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
    	// The event value is always zero.
    	EasyTracker.getTracker().sendEvent(
				"Dialog", 
				"FeedbackComposer",
				"Canceled",
				(long) 0);     
	}
}
