package com.obnonor.notes.fragment;

/**
 * The note list's state after an open note closes: once its loaders run again (sync done), rows
 * may be swiped away again.
 */
class SyncIndicator {
	final NoteList list;

	SyncIndicator(NoteList list) {
		this.list = list;
	}

	void setSyncDone(boolean done) {
		list.dismissDisabled = !done;
	}
}
