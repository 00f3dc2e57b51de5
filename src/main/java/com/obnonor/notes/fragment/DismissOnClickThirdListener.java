/*
 * Dismisses the dialog when the attached button is pressed, whichever button index is passed;
 * nothing else runs here.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnClickThirdListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    
    DismissOnClickThirdListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
        	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }
}
