/*
 * On the negative button of the stream-limit dialog, dismisses it and sends a
 * Dialog/StreamLimitReached/Negative analytics event with value zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class StreamLimitNegativeListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    
    StreamLimitNegativeListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "StreamLimitReached", "Negative", 0L);
    }
}
