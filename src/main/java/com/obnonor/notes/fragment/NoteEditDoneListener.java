package com.obnonor.notes.fragment;

import android.view.View;

/**
 * The done button of the note's edit bar: ends editing and saves.
 */
class NoteEditDoneListener implements View.OnClickListener {
	final Note note;

	NoteEditDoneListener(Note note) {
		this.note = note;
	}

	@Override
	public void onClick(View v) {
		note.stopEditing();
	}
}
