package com.obnonor.notes.fragment;

import android.view.View;
import android.widget.TextView;

/**
 * The chip that offers the text typed after "#" as a tag: completes it in the editor.
 */
class ExistingTagClickListener implements View.OnClickListener {
	final TagPickerFragment fragment;

	ExistingTagClickListener(TagPickerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.insertTag(((TextView) v).getText());
	}
}
