/*
 * Closes the switch account dialog on cancel and logs a SwitchAccount Canceled event, and the
 * current account stays as it is.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class SwitchAccountCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    SwitchAccountCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "SwitchAccount", "Canceled", 0L);
    }
}
