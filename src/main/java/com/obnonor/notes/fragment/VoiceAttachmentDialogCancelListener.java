/*
 * Handles the cancel of a voice attachment dialog by closing it and logging a
 * VoiceAttachmentOptions Canceled event, the same label and action the options cancel uses.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class VoiceAttachmentDialogCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    VoiceAttachmentDialogCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Canceled", 0L);
    }
}
