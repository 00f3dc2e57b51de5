/*
 * An undoable note delete for the swipe-to-dismiss list. Undo puts the list's saved cursor back
 * into the adapter, and commit deletes the note on a new thread through DeleteNoteRunnable.
 */
package com.obnonor.notes.fragment;

import com.obnonor.notes.R;

import swipe.dismiss.undo.UndoableAction;

class PendingNoteDelete extends UndoableAction {
	final boolean deleted;
	final long noteId;
	final NoteListActionCallback owner;
	
	PendingNoteDelete(NoteListActionCallback owner, boolean deleted, long noteId) {
		super();
		this.owner = owner;
		this.deleted = deleted;
		this.noteId = noteId;
	}
	
	@Override
	public void restoreCursor() {
		owner.list.noteAdapter.changeCursor(owner.list.noteCursor);
	}
	
	@Override
	public String getCaption() {
		// Returns a null caption when the fragment is detached, because getString needs an
		// attached activity.
		if (owner.list.getActivity() == null) {
			return null;
		}
		else if (deleted) {
			return owner.list.getString(R.string.swipe_note_caption_deleted);
		}
		else {
			return owner.list.getString(R.string.swipe_note_caption_removed);
		}
	}
	
	@Override
	public void commitDelete() {
		new Thread(new DeleteNoteRunnable(this)).start();
	}
}
