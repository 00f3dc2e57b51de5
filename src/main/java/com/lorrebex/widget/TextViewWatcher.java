package com.lorrebex.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-adds the links of a TouchToEditText's display text whenever that text changes.
 */
class TextViewWatcher implements TextWatcher {

	final TouchToEditText owner;

	TextViewWatcher(TouchToEditText owner) {
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// linkify() itself changes the text; its own flag stops that change from looping back.
		owner.linkify();
	}
}
