package com.obnonor.notes.fragment;

import android.content.DialogInterface;

/**
 * OK button that only closes the dialog.
 */
class OkDismissListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;

    OkDismissListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
