/*
 * Loads one note row off the main thread and binds it into a CommentView. The background query
 * asks the notes provider for the note's text, owner, owner id and timestamp. The bind step then
 * fills the header and comment text, records the initial text, applies pending text, and flags
 * whether the current account owns the note.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.NoteTextUtils;

class NoteCursorTask extends AsyncTask<Long, Void, Cursor> {

    final CommentView noteView;

    /**
     * Column order does not matter, because bindCursor looks up each column by name.
     */
    private final String[] projection = {
        "text",
        "owner",
        "owner_id",
        "timestamp"
    };

    NoteCursorTask(CommentView noteView) {
        this.noteView = noteView;
    }

    @Override protected Cursor doInBackground(Long... args) {
        return loadCursor(args);
    }

    @Override protected void onPostExecute(Cursor cursor) {
        bindCursor(cursor);
    }

    protected Cursor loadCursor(Long... args) {
        long noteId = args[0];
        // A negative id skips the query and returns a null cursor, and bindCursor handles a null
        // cursor by clearing the comment text.
        if (noteId < 0) {
            return null;
        }

        Uri noteUri = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);
        return noteView.getContext().getContentResolver()
            .query(noteUri, projection, null, null, null);
    }

    protected void bindCursor(Cursor cursor) {
        super.onPostExecute(cursor);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String text = cursor.getString(
                    cursor.getColumnIndex("text"));
                final String owner = cursor.getString(
                    cursor.getColumnIndex("owner"));
                final long ownerId = cursor.getLong(
                    cursor.getColumnIndex("owner_id"));
                final long timestamp = cursor.getLong(
                    cursor.getColumnIndex("timestamp"));

                // String.valueOf turns a null owner into the word "null", and the name is
                // HTML-escaped before it is wrapped in bold. For example, an owner of "A<B" is
                // shown literally rather than parsed as a tag.
                final String headerText = "<b>" + TextUtils.htmlEncode(String.valueOf(owner)) + ",</b> " +
                        NoteTextUtils.getRelativeTime(noteView.getContext(), timestamp);
                noteView.header.setText(Html.fromHtml(headerText));

                noteView.commentText.setText(text);
                noteView.initialText = text;
                noteView.applyPendingText();

                final AccountPrefs accountPrefs = AccountPrefs.from(noteView.getContext());
                noteView.setIsMine(accountPrefs.isSameUser(ownerId, owner));
            }

            // The cursor is closed whether or not moveToFirst found a row, so an empty result
            // still releases it.
            cursor.close();
        } else {
            noteView.commentText.setText(null);
        }
    }
}
