/*
 * Cancel callback for a progress dialog that only dismisses the dialog; no task is stopped and no
 * event is sent.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
    
    final CatchDialogFragment fragment;

    ProgressCancelListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
