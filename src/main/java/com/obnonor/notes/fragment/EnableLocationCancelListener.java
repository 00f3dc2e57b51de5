/*
 * When the location prompt is cancelled, dismisses it and sends a Dialog / EnableLocation /
 * Canceled analytics event with value 0; no preference is changed.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class EnableLocationCancelListener implements DialogInterface.OnCancelListener {
        
    final CatchDialogFragment fragment;
        
    EnableLocationCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    	com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "EnableLocation", "Canceled", Long.valueOf(0L));
    }
}
