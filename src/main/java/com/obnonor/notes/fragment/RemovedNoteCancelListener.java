/*
 * When the removed-note dialog is cancelled, dismisses it and sends a Dialog / RemovedNote /
 * Canceled analytics event with value 0.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class RemovedNoteCancelListener implements DialogInterface.OnCancelListener {
        
    final CatchDialogFragment fragment;
        
    RemovedNoteCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    	com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "RemovedNote", "Canceled", Long.valueOf(0L));
    }
}
