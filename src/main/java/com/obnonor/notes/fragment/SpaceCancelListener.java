/*
 * Cancel callback for the space dialog that only dismisses it, without sending an event or
 * changing any selection.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class SpaceCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    
    SpaceCancelListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
