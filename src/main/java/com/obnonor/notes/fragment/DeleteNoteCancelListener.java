/*
 * Closes the delete-note dialog when it is canceled, for example by back or by a touch outside it,
 * and logs a DeleteNote Canceled event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteNoteCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    DeleteNoteCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "DeleteNote", "Canceled", 0L);
    }
}
