/*
 * Saves a new note with a reminder time in the background, building on CaptureTask's shared values
 * and helpers. The first argument becomes the note text, and the reminder time is copied from the
 * ReminderCapture when the task is created. After a successful insert, the note is added to the
 * selected spaces and a shared-space metric is recorded.
 */
package com.obnonor.notes.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.obnonor.notes.provider.NotesContract;

class ReminderInsertTask extends CaptureTask {
    private long reminderTime2;
    final ReminderCapture capture;

    public ReminderInsertTask(ReminderCapture capture, Context context) {
        super(capture, context, "reminder");
        this.capture = capture;
        // Copied at construction, so later changes to the capture's reminderTime do not affect
        // this task.
        reminderTime2 = capture.reminderTime;
    }

    @Override
    protected Uri doInBackground(String... params) {
        return insertNote(params);
    }

    @Override
    protected Uri insertNote(String... params) {
        String text = params[0];
        // A null text is stored as an empty string.
        if (text == null) {
            text = "";
        }

        Uri result = null;
        if (context != null) {
            values.put("text", text != null ? text : "");
            values.put("reminder", reminderTime2);

            // Runs before the insert so the starred annotation goes in with the same values.
            putStarredAnnotation();

            ContentResolver resolver = context.getContentResolver();
            result = resolver.insert(NotesContract.NOTES_URI, values);

            // A null URI means nothing was inserted; then no spaces or metric are touched and null
            // is returned.
            if (result != null) {
                long noteId = ContentUris.parseId(result);

                // A null or empty spaceIds array leaves the note outside any space.
                if (spaceIds != null && spaceIds.length > 0) {
                    Note.addToSpaces(context.getContentResolver(), noteId, spaceIds);
                }

                recordSharedSpaceMetric();
            }
        }

        return result;
    }

}
