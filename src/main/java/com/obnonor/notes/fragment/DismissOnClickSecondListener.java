/*
 * Closes the dialog when the attached button is pressed, regardless of the button index; no other
 * work happens.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnClickSecondListener implements DialogInterface.OnClickListener {

    final CatchDialogFragment fragment;

    DismissOnClickSecondListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
