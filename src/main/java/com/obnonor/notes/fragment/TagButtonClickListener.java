package com.obnonor.notes.fragment;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * The tag button of the tag picker: starts a tag ("#") at the cursor of the editor, after a space
 * when the cursor follows other text.
 */
class TagButtonClickListener implements View.OnClickListener {
	final TagPickerFragment fragment;

	TagButtonClickListener(TagPickerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		EditText editText = fragment.editText;
		if (editText != null) {
			Editable editable = editText.getEditableText();
			int pos = Math.max(editText.getSelectionStart(), 0);
			boolean afterText = pos > 0 && !Character.isWhitespace(editable.charAt(pos - 1));
			editable.insert(pos, afterText ? " #" : "#");
		}
	}
}
