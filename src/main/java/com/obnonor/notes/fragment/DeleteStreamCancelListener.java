/*
 * When the delete-stream dialog is cancelled, dismisses it and sends a
 * Dialog/DeleteStream/Canceled analytics event through EasyTracker with a value of zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DeleteStreamCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    
    DeleteStreamCancelListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "DeleteStream", "Canceled", 0L);
    }
}
