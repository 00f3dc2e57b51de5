/*
 * Closes the voice attachment options dialog on cancel and logs a VoiceAttachmentOptions Canceled
 * event, and the recording is left as it is.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class VoiceAttachmentOptionsCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    VoiceAttachmentOptionsCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Canceled", 0L);
    }
}
