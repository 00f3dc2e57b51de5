/*
 * Dismisses the dialog when it is cancelled, such as by the back key or a tap outside it; nothing
 * else runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelFifthListener implements DialogInterface.OnCancelListener {
        
    final CatchDialogFragment fragment;
        
    DismissOnCancelFifthListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    	
    @Override
    public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    }
}
