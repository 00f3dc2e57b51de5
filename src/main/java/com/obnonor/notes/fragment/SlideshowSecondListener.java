/*
 * Dismisses the dialog on click and, when the fragment is attached, launches the activity
 * registered for the slideshow action; otherwise only the dismissal happens.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

class SlideshowSecondListener implements DialogInterface.OnClickListener {
	
	final CatchDialogFragment fragment;
	
	SlideshowSecondListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
        if (fragment.getActivity() != null) {
        	fragment.getActivity().startActivity(
        			new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
        }
	}
}
