/*
 * When the text-entry dialog is cancelled, this dismisses it, hides the soft keyboard tied to the
 * text field's window, and passes the selections array to the fragment in the capture_fragment
 * slot if that fragment implements ResultCallback. The constructor stores the array reference, so
 * the callback sees whatever values the array holds at cancel time.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obnonor.notes.R;
import com.obnonor.notes.ResultCallback;

class EditTextCancelListener implements DialogInterface.OnCancelListener {
	final CatchDialogFragment fragment;
	final EditText text;
	final boolean[] selections;

	EditTextCancelListener(CatchDialogFragment fragment, EditText text,
			boolean[] selections) {
		this.fragment = fragment;
		this.text = text;
		this.selections = selections;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();

		InputMethodManager imm =
				(InputMethodManager) text.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

		// getFragmentManager returns null once the fragment is detached; the check then skips
		// result delivery instead of throwing.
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
