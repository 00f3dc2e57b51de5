package com.obnonor.notes;

/**
 * A note to open on the Notes screen, with the spaces it was put in (message 2 of NotesHandler).
 */
class NoteIntentData {
	final Notes notes;

	boolean isShared;
	long noteId = -1L;
	long[] streamIds;
	String[] streamNames;

	NoteIntentData(Notes notes) {
		this.notes = notes;
	}
}
