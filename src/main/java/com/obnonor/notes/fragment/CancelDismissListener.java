/*
 * Click handler for a dialog button that only dismisses the dialog and changes no other state.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

/**
 * Cancel button that only closes the dialog.
 */
class CancelDismissListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;

    CancelDismissListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
