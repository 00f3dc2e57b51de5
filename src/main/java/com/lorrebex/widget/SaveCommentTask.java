/*
 * Saves a comment's text in the background: a draft is inserted as a new row under the note, a
 * stored comment has its text updated, and a sync is started afterward. The delete button and
 * touch editing are turned off before the write and turned back on after it, when the saved text
 * becomes the new baseline for detecting edits.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

class SaveCommentTask extends AsyncTask<Void, Void, Void> {
	
	final CommentView comment;
	
	SaveCommentTask(CommentView comment){
		this.comment = comment;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return saveComment(params);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onSaveDone(result);
	}
	
	@Override
	protected void onPreExecute() {
		comment.deleteButton.setEnabled(false);
		comment.commentText.setAllowTouchToEdit(false);
	} 
	
	protected Void saveComment(Void... params) {
		if (comment.isDraft) {
			// create draft comments
			ContentValues values = new ContentValues();
			String text = comment.commentText.getText().toString();
			// The same time value is used for both created and timestamp on the new row.
			long timestamp = System.currentTimeMillis();
			values.put("created", timestamp);
			values.put("timestamp", timestamp);
			values.put("text", text);
			values.put("parent_id", comment.note.getNoteId());
			comment.getContext().getContentResolver()
					.insert(NotesContract.NOTES_URI, values);
		} else if (comment.commentId >= 0) {
			// update comment text
			ContentValues values = new ContentValues();
			values.put("text", comment.commentText
					.getText().toString());
			comment.getContext()
					.getContentResolver()
					.update(ContentUris.withAppendedId(
							NotesContract.NOTES_URI, comment.commentId),
							values, null, null);
		}
		// The sync request follows both branches and also runs when neither applies.
		SyncService.startSyncIfEnabled(comment.activity);
		return null;
	}
	
	protected void onSaveDone(Void result) {
		comment.deleteButton.setEnabled(true);
		comment.commentText.setAllowTouchToEdit(true);
		// Setting initialText to the saved text means that leaving edit mode without further
		// changes, checked in CommentView, does not save again.
		comment.initialText = comment.commentText.getText().toString();
	}
}
