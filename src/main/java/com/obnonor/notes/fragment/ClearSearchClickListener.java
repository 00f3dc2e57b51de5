/*
 * Empties the note list's search box and hides the soft keyboard from it when the clear button is
 * tapped.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class ClearSearchClickListener implements View.OnClickListener {
	final NoteList list;
	
	ClearSearchClickListener (NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		list.searchText.setText(null);
		// The fragment must be attached to an activity here, since getActivity() is used without a
		// null check.
		InputMethodManager imm = (InputMethodManager) list.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(list.searchText.getWindowToken(), 0);
	}
}
