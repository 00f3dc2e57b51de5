/*
 * Dismisses the dialog when the attached button is pressed, whichever button index is passed;
 * nothing else runs here.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnClickFourthListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    
    DismissOnClickFourthListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
        	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
