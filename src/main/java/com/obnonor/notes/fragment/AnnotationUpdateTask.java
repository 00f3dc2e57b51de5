/*
 * Adds location annotations to one stored note off the UI thread. The task is built with a context
 * and a note id, then executed with a LocationInfo. updateAnnotations reads the note's current
 * annotations column and lets LocationInfo write its values into ContentValues alongside that
 * text. It then updates the note row and asks for a sync. A null LocationInfo leaves the note
 * untouched.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorrebex.api.LocationInfo;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

class AnnotationUpdateTask extends AsyncTask<LocationInfo, Void, Void>{
        final Note note;

        private Context context;
        private long noteId;

        public AnnotationUpdateTask(Note note, Context context, long noteId) {
            this.note = note;
            this.context = context;
            this.noteId = noteId;
        }
        
        @Override
        protected Void doInBackground(LocationInfo... params) {
            return updateAnnotations(params);
        }

        /**
         * Update the specified Note with location-related annotations
         * @param voidArg the first element holds the location info
         */
        protected Void updateAnnotations(final LocationInfo... voidArg) {
            // Only the first argument is read, and executing with no arguments throws
            // ArrayIndexOutOfBoundsException here.
            final LocationInfo locationInfo = voidArg[0];
            final Uri noteUri = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);

            if (locationInfo != null) {
                // Grab the current annotations, if they exist
                final Cursor annotationsCursor = context.getContentResolver().query(noteUri,
                        new String[]{"annotations"},
                        null, null, null);
                String annotationsString = null;
                // If the query returns no cursor or no row, annotationsString stays null and
                // putValues gets null as the existing annotations.
                if (annotationsCursor != null) {
                    if (annotationsCursor.moveToFirst()) {
                        annotationsString = annotationsCursor.getString(annotationsCursor
                                .getColumnIndex("annotations"));
                    }
                    annotationsCursor.close();
                }

                final ContentValues cv = new ContentValues();
                locationInfo.putValues(cv, annotationsString);

                // Update the Note with any new annotations added
                context.getContentResolver().update(noteUri, cv, null, null);
                // The sync request is made after the update call has returned.
                SyncService.startSyncIfEnabled(context);
            }
            return null;
        }
    }
