/*
 * Handles OK on the feedback dialog: trimmed EditText input is emailed via Feedback.sendFeedback
 * and logged as "Positive", while blank input sends nothing and logs "PositiveNoText".
 */
package com.obnonor.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.NotesApplication;

final class FeedbackPositiveListener implements DialogInterface.OnClickListener {

	/**
	 * Read at click time, not when the dialog is built.
	 */
	final EditText text;
	final Context context;
	final NotesApplication application; 
	
	FeedbackPositiveListener (EditText text, Context context, NotesApplication application) {
		this.text = text;
		this.context = context;
		this.application = application;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Trimming makes whitespace-only input like "  " count as empty.
		String input = text.getText().toString().trim();
		
		if (input.length() > 0) { 
			// application may be null; sendFeedback then leaves out the screen info.
			Feedback.sendFeedback(context, input, application);     		
			EasyTracker.getTracker().sendEvent(
					"Dialog", 
					"FeedbackComposer",
					"Positive",
					(long) 0);     		
		} else {
			EasyTracker.getTracker().sendEvent(
					"Dialog", 
					"FeedbackComposer",
					"PositiveNoText",
					(long) 0);     		
		}      			
	}
}
