/*
 * Closes the dialog by dismissing it when it is cancelled, such as by the back key; no other work
 * is done.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelThirdListener implements DialogInterface.OnCancelListener {
    
    final CatchDialogFragment fragment;
    
    DismissOnCancelThirdListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
        	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    }
}
