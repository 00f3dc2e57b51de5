/*
 * Closes the invite conversion dialog when it is canceled and logs an InviteConversion Canceled
 * event, and nothing else is started.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class InviteConversionCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    InviteConversionCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "InviteConversion", "Canceled", 0L);
    }
}
