package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;

import com.obnonor.notes.fragment.CatchDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Runs the Notes screen's deferred UI work on the main thread, keyed by msg.what: 2 open a note
 * from a NoteIntentData, 3 and 4 refresh the action bar views, 5 show All Notes, 6 show dialog
 * arg1 (obj: a MIME type), 7 open the colour picker for space obj, 8 close it (obj: animate),
 * 9 reload the capture wheel after sketch add-ons changed, 11 show the onboarding overlay.
 */
class NotesHandler extends Handler {

	/** A weak reference to the activity, so that the handler does not leak it. */
	final WeakReference<Notes> notesRef;

	NotesHandler(Notes notes) {
		notesRef = new WeakReference<Notes>(notes);
	}

	@Override
	public void handleMessage(Message msg) {
		final Notes notes = notesRef.get();
		if (notes == null || notes.isFinishing()) {
			super.handleMessage(msg);
			return;
		}

		switch (msg.what) {
		case 2:
			final NoteIntentData data = (NoteIntentData) msg.obj;
			notes.addNoteToSpaces(data.isShared, data.noteId, data.streamIds, data.streamNames);
			break;
		case 3:
			notes.updateRecentActivityButton();
			break;
		case 4:
			if (notes.customTitleView != null) {
				notes.customTitleView.requestLayout();
			}
			notes.invalidateOptionsMenu();
			break;
		case 5:
			notes.selectSpace(0L);
			break;
		case 6:
			final CatchDialogFragment dialog = CatchDialogFragment.newInstance(msg.arg1);
			if (msg.obj instanceof String) {
				dialog.getArguments().putString("mime_type", (String) msg.obj);
			}
			try {
				dialog.show(notes.getSupportFragmentManager(), "dialog");
			} catch (IllegalStateException e) {
			}
			break;
		case 7:
			notes.showColorPicker((Long) msg.obj, false);
			break;
		case 8:
			notes.hideColorPicker(msg.obj == null || (Boolean) msg.obj);
			break;
		case 9:
			notes.burstPad.onPackageIntent(null);
			break;
		case 11:
			notes.findViewById(R.id.core_root).post(new OnboardingPopupRunnable(notes));
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
