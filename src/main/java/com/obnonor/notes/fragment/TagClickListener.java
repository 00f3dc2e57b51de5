package com.obnonor.notes.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * A tag chip of the tag picker: inserts its tag at the cursor of the editor.
 */
class TagClickListener implements View.OnClickListener {
	final TagPickerFragment fragment;

	TagClickListener(TagPickerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.insertTag(((TextView) v).getText());
	}
}
