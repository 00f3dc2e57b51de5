/*
 * Background task that deletes a stored comment through the notes content provider and then starts
 * a sync if one is enabled. Before the delete, on the main thread, it hides the keyboard when the
 * comment is being edited and disables the comment text and delete button.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

class DeleteCommentTask extends AsyncTask<Void, Void, Void> {

	final CommentView comment;
	
	DeleteCommentTask(CommentView comment){
		this.comment = comment;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return deleteComment(params);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// The keyboard is only hidden when the comment is in edit mode, which is when it can be
		// open for this view.
		if(comment.isInEditMode()) {
			InputMethodManager imm = (InputMethodManager) comment.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
		}

		// Disabling both stops further edits or a second delete while the background delete is
		// running.
		comment.commentText.setEnabled(false);
		comment.deleteButton.setEnabled(false);

	}
	
	protected Void deleteComment(Void... params) {
		// delete comment
		if (comment.commentId >= 0) {
			comment.getContext()
					.getContentResolver()
					.delete(ContentUris.withAppendedId(
							NotesContract.NOTES_URI, comment.commentId),
							null, null);
			SyncService.startSyncIfEnabled(comment.getContext());
		}
		return null;
	}
}
