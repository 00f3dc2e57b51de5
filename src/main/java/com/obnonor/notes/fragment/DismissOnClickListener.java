/*
 * Dismisses the dialog when its button is pressed, whatever button index arrives; no other work is
 * done here.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {

    final CatchDialogFragment fragment;

    DismissOnClickListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
