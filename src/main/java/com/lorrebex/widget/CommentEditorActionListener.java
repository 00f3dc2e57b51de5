/*
 * Editor action listener for comment text: on the done action it hides the soft keyboard and
 * passes the event on to the comment's note fragment.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class CommentEditorActionListener implements TextView.OnEditorActionListener {
	
	final CommentView comment;
	
	CommentEditorActionListener(CommentView comment){
		this.comment = comment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean posProcessed = false;
		// Only the done action is consumed; returning false for others leaves the default handling
		// in place.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) v
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// The note comes from a fragment lookup and can be null, so it is checked before use.
			if (comment.note != null) {
				comment.note.onEditDone();
			}
			posProcessed = true;
		}
		return posProcessed;
	}
}
