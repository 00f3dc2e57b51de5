/*
 * When the stream-limit dialog is cancelled, dismisses it and sends a
 * Dialog/StreamLimitReached/Canceled analytics event with value zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class StreamLimitCancelListener implements DialogInterface.OnCancelListener {
    
    final CatchDialogFragment fragment;
    
    StreamLimitCancelListener(CatchDialogFragment frag) {
        
        this.fragment = frag;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "StreamLimitReached", "Canceled", 0L);
    }
}
