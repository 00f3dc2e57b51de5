/*
 * On the negative button of the delete-stream dialog, dismisses it and sends a
 * Dialog/DeleteStream/Negative analytics event through EasyTracker with value zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DeleteStreamNegativeListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    
    DeleteStreamNegativeListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "DeleteStream", "Negative", 0L);
    }
}
