/*
 * Closes the dialog for choosing a contact email on cancel and logs a
 * SharedStreamResolveContactEmail Canceled event, so no email reaches the activity.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class SharedStreamResolveCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    SharedStreamResolveCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "SharedStreamResolveContactEmail", "Canceled", 0L);
    }
}
