/*
 * Toggles the note list's starred-only filter on tap, sets the button's icon and background to the
 * matching state, reloads the list and logs the new state to metrics.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.obnonor.notes.R;

class StarFilterClickListener implements View.OnClickListener {
	final NoteList list;
	
	StarFilterClickListener (NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		list.filterStarred = !list.filterStarred;
		list.starFilterButton.setImageResource(list.filterStarred ? R.drawable.ic_filter_star_enabled : R.drawable.ic_filter_star);
		list.starFilterButton.setBackgroundResource(list.filterStarred ? R.drawable.filter_button_enabled_selector : R.drawable.filter_button_selector);
		if (list.loadedSpaceId >= 0) {
			list.getLoaderManager().restartLoader(200, null, list);
		}
		// If metrics is null, the toggle still applies and only the event is skipped.
		if (list.metrics != null) {
			list.metrics.tagEvent(list.filterStarred ? "Search Star On" : "Search Star Off", null);
		}
	}
}
