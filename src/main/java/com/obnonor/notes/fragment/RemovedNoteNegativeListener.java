/*
 * On the removed-note dialog's negative button, dismisses the dialog and sends a Dialog /
 * RemovedNote / Negative analytics event with value 0.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class RemovedNoteNegativeListener implements DialogInterface.OnClickListener {
        
    final CatchDialogFragment fragment;
        
    RemovedNoteNegativeListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    	com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "RemovedNote", "Negative", Long.valueOf(0L));
    }
}
