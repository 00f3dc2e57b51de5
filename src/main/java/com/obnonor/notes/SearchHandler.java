package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;

import com.obnonor.notes.fragment.CatchDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Runs the Search screen's deferred UI work on the main thread: message 0 shows dialog arg1
 * (obj: a MIME type for the dialog).
 */
class SearchHandler extends Handler {

	/** A weak reference to the activity, so that the handler does not leak it. */
	final WeakReference<Search> searchRef;

	SearchHandler(Search search) {
		searchRef = new WeakReference<Search>(search);
	}

	@Override
	public void handleMessage(Message msg) {
		final Search search = searchRef.get();
		if (search == null || search.isFinishing()) {
			super.handleMessage(msg);
			return;
		}

		switch (msg.what) {
		case 0:
			final CatchDialogFragment dialog = CatchDialogFragment.newInstance(msg.arg1);
			if (msg.obj instanceof String) {
				dialog.getArguments().putString("mime_type", (String) msg.obj);
			}
			try {
				dialog.show(search.getSupportFragmentManager(), "dialog");
			} catch (IllegalStateException e) {
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
