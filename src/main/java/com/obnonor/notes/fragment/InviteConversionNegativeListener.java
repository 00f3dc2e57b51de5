/*
 * On the invite conversion dialog's negative button, closes the dialog and logs an
 * InviteConversion Negative event, and no sign-in screen is opened.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class InviteConversionNegativeListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    InviteConversionNegativeListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "InviteConversion", "Negative", 0L);
    }
}
