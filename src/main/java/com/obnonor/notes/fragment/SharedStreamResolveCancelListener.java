package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.n;

/**
 * Cancel path for the contact-email choice dialog; no selection callback is made on cancel.
 */
class SharedStreamResolveCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    SharedStreamResolveCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        n.b().a("Dialog", "SharedStreamResolveContactEmail", "Canceled", 0L);
    }
}
