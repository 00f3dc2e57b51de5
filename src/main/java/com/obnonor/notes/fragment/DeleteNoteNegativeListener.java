/*
 * On the delete-note dialog's negative button, closes the dialog and logs a DeleteNote Negative
 * event while the note is left untouched.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteNoteNegativeListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    DeleteNoteNegativeListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "DeleteNote", "Negative", 0L);
    }
}
