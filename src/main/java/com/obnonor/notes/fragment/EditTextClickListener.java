/*
 * When a button on the text-entry dialog is clicked, this dismisses it, hides the soft keyboard
 * for the text field's window, and hands the selections array to the capture_fragment if that
 * fragment implements ResultCallback. The which argument is ignored, so every button wired to this
 * listener delivers the same result.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obnonor.notes.R;
import com.obnonor.notes.ResultCallback;

class EditTextClickListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final EditText text;
	final boolean[] selections;

	EditTextClickListener(CatchDialogFragment fragment, EditText text,
			boolean[] selections) {
		this.fragment = fragment;
		this.text = text;
		this.selections = selections;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		InputMethodManager inputMgr =
				(InputMethodManager) text.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

		inputMgr.hideSoftInputFromWindow(text.getWindowToken(), 0);

		// A detached fragment has no fragment manager; the check skips delivery in that case
		// rather than throwing.
		if (fragment.getFragmentManager() != null) {
			Fragment captureFragment =
					fragment.getFragmentManager()
					.findFragmentById(R.id.capture_fragment);
			// make sure the fragment exists and accepts the result.
			if (captureFragment instanceof ResultCallback) {
				// run onResult().
				((ResultCallback) captureFragment).onResult(selections);
			}
		}
	}
}
