/*
 * Dismisses the feedback dialog on its Cancel button and reports a "Negative" analytics event.
 */
package com.obnonor.util;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

final class FeedbackNegativeListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();	
		// The tracker's context is set by createFeedbackDialog.
		EasyTracker.getTracker().sendEvent(
				"Dialog", 
				"FeedbackComposer",
				"Negative",
				(long) 0);        
	}
}
