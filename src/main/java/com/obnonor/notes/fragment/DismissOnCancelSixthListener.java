/*
 * Dismisses the dialog when it is cancelled, for instance by the back key or an outside tap;
 * nothing else runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelSixthListener implements DialogInterface.OnCancelListener {
        
    final CatchDialogFragment fragment;
        
    DismissOnCancelSixthListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    }
}
