/*
 * When the shared-stream-needs-account dialog is cancelled, dismisses it and sends a
 * Dialog/SharedStreamNeedAccount/Canceled analytics event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class SharedStreamCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;

    SharedStreamCancelListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "SharedStreamNeedAccount", "Canceled", 0L);
    }
}
