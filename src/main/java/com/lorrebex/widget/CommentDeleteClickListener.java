/*
 * Delete button handler for a comment: a draft is just removed from the list, while a stored
 * comment is deleted in the background.
 */
package com.lorrebex.widget;

import android.view.View;

class CommentDeleteClickListener implements View.OnClickListener {

	final CommentView comment;
	
	CommentDeleteClickListener(CommentView comment){
		this.comment = comment;
	}

	@Override
	public void onClick(View v) {
		if (comment.isDraft)
			comment.finishEdit();
		else
			new DeleteCommentTask(comment).execute();
	}
}
