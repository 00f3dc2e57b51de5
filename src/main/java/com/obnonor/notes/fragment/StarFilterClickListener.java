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
		// Toggle first, because the icon, background and analytics label below all read the new
		// state.
		list.starFilterEnabled = !list.starFilterEnabled;
		list.starFilterButton.setImageResource(list.starFilterEnabled ? R.drawable.ic_filter_star_enabled : R.drawable.ic_filter_star);
		list.starFilterButton.setBackgroundResource(list.starFilterEnabled ? R.drawable.filter_button_enabled_selector : R.drawable.filter_button_selector);
		// Reloads only for a non-negative streamId. The button toggles either way.
		if (list.streamId >= 0) {
			list.getLoaderManager().restartLoader(200, null, list);
		}
		if (list.analytics != null) {
			list.analytics.tagEvent(list.starFilterEnabled ? "Search Star On" : "Search Star Off", null);
		}
	}
}
