/*
 * Handles taps on the tag filter button. With no tags chosen it opens the tag picker dialog for
 * the loaded stream and current search. Otherwise it clears the tag filter, resets the button and
 * reloads the list.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.obnonor.notes.R;

class TagFilterClickListener implements View.OnClickListener {
	final NoteList list;
	
	TagFilterClickListener (NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onClick(View v) {
		// This branch leaves filterTags null and the button unchanged; besides showing the dialog,
		// it only sends the metrics event.
		if (list.filterTags == null) {
			//show dialog picker for tags
			CatchDialogFragment cdf = CatchDialogFragment.newInstance(12);
			cdf.getArguments().putLong("stream_id", list.loadedSpaceId);
			cdf.getArguments().putString("filter_where", list.buildSearchWhere(false));
			try {
				cdf.show(list.getFragmentManager(), "dialog");
			}
			catch	(IllegalStateException e) {
				//in case it's called when paused
			}
			// The On event is tagged even when show threw and no dialog appeared.
			if (list.metrics != null) {
				list.metrics.tagEvent("Search Tag On", null);
			}
		}
		else {
			//clear tag filter
			list.filterTags = null;
			list.tagFilterButton.setImageResource(R.drawable.ic_filter_tags);
			list.tagFilterButton.setBackgroundResource(R.drawable.filter_button_selector);
			if (list.loadedSpaceId >= 0) {
				list.getLoaderManager().restartLoader(200, null, list);
			}
			if (list.metrics != null) {
				list.metrics.tagEvent("Search Tag Off", null);
			}
		}
	}
}
