/*
 * Closes the dialog by dismissing it when it is cancelled, for example by the back key; nothing
 * else runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelSecondListener implements DialogInterface.OnCancelListener {
    
    final CatchDialogFragment fragment;
    
    DismissOnCancelSecondListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
