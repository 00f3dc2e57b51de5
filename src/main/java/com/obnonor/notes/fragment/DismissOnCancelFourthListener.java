/*
 * Dismisses the dialog when it is cancelled, for instance by the back key or an outside tap;
 * nothing else runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelFourthListener implements DialogInterface.OnCancelListener {
        
    final CatchDialogFragment fragment;
        
    DismissOnCancelFourthListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    }
}
