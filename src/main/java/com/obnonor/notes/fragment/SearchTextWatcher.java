/*
 * Keeps the note list's search filter in step with the search box. After each edit it shows or
 * hides the clear button, stores the text as the filter (null when empty) and reloads the list.
 */
package com.obnonor.notes.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class SearchTextWatcher implements TextWatcher {
	final NoteList list;
	
	SearchTextWatcher (NoteList list) {
		this.list = list;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (list.getActivity() != null) {
			if (s.length() > 0) {
				list.searchClear.setVisibility(View.VISIBLE);
			}
			else {
				list.searchClear.setVisibility(View.GONE);
			}

			list.filterText = s.length() <= 0 ? null : s;
			// textChangedEvent is checked before it is incremented, so the event is tagged only
			// for the edit seen while the counter equals 1.
			if ((list.textChangedEvent == 1) && list.metrics != null) {
				list.metrics.tagEvent("Search Text Entered", null);
			}
			list.textChangedEvent++;
			if (list.loadedSpaceId >= 0) {
				list.getLoaderManager().restartLoader(200, null, list);
			}
		}
	}
}
