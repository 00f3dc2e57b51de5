/*
 * On the positive button, dismisses the dialog and, if the fragment is still attached, starts the
 * activity that handles the slideshow action.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

class SlideshowPositiveListener implements DialogInterface.OnClickListener {
        
    final CatchDialogFragment fragment;
        
    SlideshowPositiveListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
        	
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
        // The dialog closes even when the fragment is detached; only the launch is skipped.
        if (this.fragment.getActivity() != null) {
        	this.fragment.getActivity().startActivity(
        			new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
        }
    }
}
