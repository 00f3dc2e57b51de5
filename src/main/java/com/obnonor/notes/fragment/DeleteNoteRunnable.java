/*
 * Deletes one note row from the notes provider and then asks the sync service to start a sync if
 * syncing is enabled; it is meant to run on a worker thread.
 */
package com.obnonor.notes.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

class DeleteNoteRunnable implements Runnable {
	final PendingNoteDelete pending;
	
	DeleteNoteRunnable(PendingNoteDelete pending) {
		this.pending = pending;
	}
	
	@Override
	public void run() {
		// If the fragment is detached or the note id is negative, the method does nothing, so
		// neither the delete nor the sync runs.
		if (pending.owner.list.getActivity() != null && pending.noteId >= 0) {
			//delete the note record, then sync
			Uri noteUri = ContentUris.withAppendedId(NotesContract.NOTES_URI, pending.noteId);
			ContentResolver cr = pending.owner.list.getActivity().getContentResolver();
			cr.delete(noteUri, null, null);
			SyncService.startSyncIfEnabled(pending.owner.list.getActivity());
		}
	}
}
