package com.obnonor.notes.provider;

import java.util.ArrayList;

/**
 * A note deleted by the provider and the streams it belonged to, kept until the rows are gone so
 * that the streams can be notified afterwards.
 */
class NoteNotification {
	final NotePadProvider provider;
	final long noteId;
	final ArrayList<Long> streamIds;

	NoteNotification(NotePadProvider provider, long noteId, ArrayList<Long> streamIds) {
		this.provider = provider;
		this.noteId = noteId;
		this.streamIds = streamIds;
	}
}
