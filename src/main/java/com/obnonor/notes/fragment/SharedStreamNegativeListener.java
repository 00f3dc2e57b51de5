/*
 * On the negative button of the shared-stream-needs-account dialog, dismisses it and sends a
 * Dialog/SharedStreamNeedAccount/Negative analytics event with value zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class SharedStreamNegativeListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;

    SharedStreamNegativeListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "SharedStreamNeedAccount", "Negative", 0L);
    }
}
