/*
 * Changes the reminder time of an existing note in the background, then asks the sync service to
 * start if syncing is enabled. The note id comes from the first argument, and the time is taken
 * from the ReminderCapture when the task is built.
 */
package com.obnonor.notes.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NotesContract;

class ReminderUpdateTask extends AsyncTask<Long, Void, Void> {
    final ReminderCapture capture;

    private Context context;
    private long reminderTime;

    public ReminderUpdateTask(ReminderCapture capture, Context context) {
        this.capture = capture;
        this.context = context;
        // Copied at construction, so later edits to the capture do not reach this task.
        reminderTime = capture.reminderTime;
    }

    @Override
    protected Void doInBackground(Long... params) {
        return updateReminder(params);
    }

    protected Void updateReminder(Long... params) {
        // Unboxing throws NullPointerException if the id argument is null.
        long noteId = params[0];

        // The note's own URI is built from NOTES_URI plus the id, so the update needs no
        // selection.
        Uri noteUri = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);

        if (context != null) {
            ContentValues values = new ContentValues();
            values.put("reminder", reminderTime);

            ContentResolver resolver = context.getContentResolver();
            resolver.update(noteUri, values, null, null);

            SyncService.startSyncIfEnabled(context);
        }

        return null;
    }
}
