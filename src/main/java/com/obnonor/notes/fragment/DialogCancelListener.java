/*
 * Dismisses whichever dialog was cancelled and nothing more; unlike the delete, shared and limit
 * cancel listeners, it sends no analytics event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

/**
* Just closes the dialog
*/
class DialogCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    
    DialogCancelListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
