/*
 * Editor action listener for checklist text fields: on the keyboard's done action it hides the
 * soft keyboard and tells the note fragment that editing is finished.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obnonor.notes.fragment.Note;

class CheckListEditorActionListener implements TextView.OnEditorActionListener {
	
	final CheckList checkList;
	final Note note;
	
	CheckListEditorActionListener(CheckList checkList, Note note){
		this.checkList = checkList;
		this.note = note;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean posProcessed = false;
		// Any other action returns false, so the text view keeps its default handling for it.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) v
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// hand the done action to the note fragment
			if (note != null) {
				note.onEditDone();
			}
			posProcessed = true;
		}
		return posProcessed;
	}
}
