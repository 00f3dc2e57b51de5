/*
 * On the location prompt's negative button, dismisses the dialog and sends a Dialog /
 * EnableLocation / Negative analytics event with value 0, leaving the geotag preference unchanged.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class EnableLocationNegativeListener implements DialogInterface.OnClickListener {
        
    final CatchDialogFragment fragment;
        
    EnableLocationNegativeListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    	com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "EnableLocation", "Negative", Long.valueOf(0L));
    }
}
