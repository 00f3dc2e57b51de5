package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

/**
 * Saves edited note text in the background. When the text equals the last saved value, nothing is
 * written.
 */
class NoteTextUpdateTask extends AsyncTask<String, Void, Void>{
        final Note note;

        private Context context;
        private long noteId;

        public NoteTextUpdateTask(Note note, Context context, long noteId) {
            this.note = note;
            this.context = context;
            this.noteId = noteId;
        }
        
        @Override
        protected Void doInBackground(String... oldText) {
            return updateText(oldText);
        }

        /**
         * Update the database with any changes made to the text.
         * Also save the current text to the fragments oldText field for comparison later.
         * @param voidArg the first element is the current text
         */
        protected Void updateText(final String... voidArg) {
            final String text = voidArg[0];
            final ContentValues cv;
            // Null text is ignored. Text equal to note.oldText causes no database write and no
            // sync.
            if (text != null && !text.equals(note.oldText)) {
                cv = new ContentValues();
                cv.put("text", text);
                // Every write also sets timestamp to the current time in milliseconds.
                cv.put("timestamp", System.currentTimeMillis());
                context.getContentResolver().update(
                        ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
                        cv, null, null);
                // Remember the saved text so unchanged text is not written again
                note.oldText = text;
                SyncService.startSyncIfEnabled(context);
            }
            return null;
        }
    }
