/*
 * Closes the photo attachment options dialog on cancel and logs a PhotoAttachmentOptions Canceled
 * event, and the photo is left as it is.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class PhotoAttachmentCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    PhotoAttachmentCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Canceled", 0L);
    }
}
