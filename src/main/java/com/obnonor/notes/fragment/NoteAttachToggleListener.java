package com.obnonor.notes.fragment;

import android.view.View;

/**
 * The attach button of the note's edit bar: opens or closes the attach bar.
 */
class NoteAttachToggleListener implements View.OnClickListener {
	final Note note;

	NoteAttachToggleListener(Note note) {
		this.note = note;
	}

	@Override
	public void onClick(View v) {
		note.toggleAttachBar();
	}
}
