/*
 * On the rename dialog's click, this hides the keyboard, trims the entered name, and writes it as
 * stream_name to that space's row through the content resolver. It then starts a sync if enabled
 * and records a metrics event. The write happens only when the name is non-empty, differs from the
 * original, and the space id is not negative. Otherwise the dialog is only dismissed.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.StreamsContract;

class RenameSpaceListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final EditText text;
	final long spaceId;
	final String originalName;

	RenameSpaceListener(CatchDialogFragment fragment, EditText text,
			long spaceId, String originalName) {
		this.fragment = fragment;
		this.text = text;
		this.spaceId = spaceId;
		this.originalName = originalName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		InputMethodManager imm =
				(InputMethodManager) text.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

		String newName = text.getText().toString().trim();
		// Example: with original "Work", the input "  Work " trims to "Work" and equals it, so
		// nothing is saved; a space id of -1 also skips the update.
		if (newName != null && newName.length() > 0 && spaceId > -1
				&& !newName.equals(originalName)) {
			// passed validation; save to db
			ContentValues cv = new ContentValues();
			cv.put("stream_name", newName);
			Uri uri =
					ContentUris.withAppendedId(StreamsContract.STREAMS_URI,
							spaceId);
			fragment.getActivity().getContentResolver()
			.update(uri, cv, null, null);

			// trigger sync
			SyncService.startSyncIfEnabled(fragment.getActivity());

			// log event
			fragment.metrics.trackEvent("Space Name Changed", null);
		}
	}

}
