/*
 * Click handler that dismisses the dialog for any button pressed; the button index is ignored and
 * no other action runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;

    DismissListener(CatchDialogFragment frag) {
        super();
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
