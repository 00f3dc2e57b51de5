/*
 * Handles the positive button of a note-removal dialog. It closes the dialog, deletes the child
 * note addressed under its parent in the note streams provider, starts a sync if sync is enabled,
 * then logs an analytics event.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.provider.NoteStreamsContract;

class DeleteNoteListener implements DialogInterface.OnClickListener {
	
	final CatchDialogFragment fragment;
	final long parentId;
	final long childId;
	
	DeleteNoteListener(CatchDialogFragment fragment, long parentId, long childId) {
		this.fragment = fragment;
		this.parentId = parentId;
		this.childId = childId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int button) {
		dialog.dismiss();
		// Builds NOTE_STREAMS_URI/parentId/childId; for example, parent 5 and child 9 give
		// .../5/9.
		Uri childNoteUri = ContentUris.withAppendedId(ContentUris.withAppendedId(NoteStreamsContract.NOTE_STREAMS_URI, parentId), childId);
		fragment.getActivity().getContentResolver().delete(childNoteUri, null, null);
		SyncService.startSyncIfEnabled(fragment.getActivity());
		EasyTracker.getTracker().sendEvent("Dialog", "RemovedNote", "Positive", 0L);
	}
}
