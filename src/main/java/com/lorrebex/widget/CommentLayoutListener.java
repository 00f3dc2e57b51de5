/*
 * One-shot layout listener that puts the comment text into edit mode after the next layout and
 * then places the cursor.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;

class CommentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final int cursorPosition;
	final CommentView comment;
	
	CommentLayoutListener(CommentView comment, int cursorPosition){
		this.comment = comment;
		this.cursorPosition = cursorPosition;
	}

	@Override
	public void onGlobalLayout() {
		comment.commentText.setEditMode(true);
		// A negative position, which CommentView passes for new drafts, leaves the cursor
		// unchanged.
		if (cursorPosition >= 0) {
			comment.commentText.setCursorPosition(cursorPosition);
		}
		// Removing itself keeps later layouts from resetting edit mode and the cursor.
		comment.commentText.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
	}
}
