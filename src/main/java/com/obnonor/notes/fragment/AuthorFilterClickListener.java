/*
 * Toggles the note list's author filter when its button is tapped, sets the button's icon and
 * background to match the new state, reloads the list and records the change as a metrics event.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.obnonor.notes.R;

class AuthorFilterClickListener implements View.OnClickListener {
	final NoteList list;
	
	AuthorFilterClickListener (NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		list.filterMe = !list.filterMe;
		list.meFilterButton.setImageResource(list.filterMe ? R.drawable.ic_filter_author_enabled : R.drawable.ic_filter_author);
		list.meFilterButton.setBackgroundResource(list.filterMe ? R.drawable.filter_button_enabled_selector : R.drawable.filter_button_selector);
		// Loader 200 restarts only when loadedSpaceId is zero or more; otherwise the new flag only
		// takes effect at a later load.
		if (list.loadedSpaceId >= 0) {
			list.getLoaderManager().restartLoader(200, null, list);
		}
		if (list.metrics != null) {
			list.metrics.tagEvent(list.filterMe ? "Search Self On" : "Search Self Off", null);
		}
	}
}
