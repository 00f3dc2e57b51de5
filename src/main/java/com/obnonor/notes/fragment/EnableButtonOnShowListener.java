package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

/**
 * Due to the way AlertDialog's are build, we must wait until it is shown to
 * obtain a reference to it's positive button view.
 *
 */
class EnableButtonOnShowListener implements DialogInterface.OnShowListener {
	final CatchDialogFragment fragment;

	final AlertDialog dialog;
	final EditText text;

	EnableButtonOnShowListener(CatchDialogFragment fragment,
			AlertDialog dialog, EditText text) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.text = text;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		if (dialog != null) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null && text != null) {
				// The length is not trimmed, so whitespace-only text enables the button. This
				// check runs once, when the dialog is shown.
				button.setEnabled(text.length() > 0); // set the button enabled,
				// only if there's non-empty
				// text in the edittext.
			}
		}

	}

}
