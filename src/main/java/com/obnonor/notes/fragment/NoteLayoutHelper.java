package com.obnonor.notes.fragment;

import android.view.View;

/**
 * Keeps the note content at least as tall as the pane that shows it, so a short note can still be
 * touched anywhere to edit.
 */
class NoteLayoutHelper {
	int paneHeight;

	/** Measures the pane and stretches the content view inside it. */
	void update(View pane) {
		paneHeight = pane.getHeight();
		if (pane instanceof com.lorrebex.widget.BounceScrollView) {
			final View content = ((com.lorrebex.widget.BounceScrollView) pane).getContent();
			if (content != null && paneHeight > 0) {
				content.setMinimumHeight(paneHeight);
			}
		}
	}
}
