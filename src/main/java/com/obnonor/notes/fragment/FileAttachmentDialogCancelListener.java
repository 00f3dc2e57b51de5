/*
 * Handles the cancel of a file attachment dialog by closing it and logging a FileAttachmentOptions
 * Canceled event, the same label and action the options cancel uses.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class FileAttachmentDialogCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    FileAttachmentDialogCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "FileAttachmentOptions", "Canceled", 0L);
    }
}
