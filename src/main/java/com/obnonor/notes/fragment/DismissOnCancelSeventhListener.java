/*
 * Dismisses the dialog when it is cancelled, such as by the back key or an outside tap; nothing
 * else runs.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnCancelSeventhListener implements DialogInterface.OnCancelListener {
    
    final CatchDialogFragment fragment;
    
    DismissOnCancelSeventhListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
