/*
 * Schedules AlarmManager alarms that deliver a note's URI to the ReminderHandler receiver at the
 * note's reminder time. An intent with the INITIALIZE_REMINDERS action makes the service query
 * every note whose reminder is still in the future and call setReminder for each one. setReminder
 * and cancelReminder are public static helpers that can also be called directly with any context.
 */
package com.obnonor.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.receiver.ReminderHandler;
import com.obnonor.util.NoteTextUtils;

/**
 * This service schedules the alarms of all notes with upcoming reminders.
 */
public class ReminderService extends IntentService {

    private static final String[] PROJECTION = {
            "_id",
            "text",
            "reminder"
    };

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents with any other action, and null intents, do nothing.
            if ("com.snaptic.obnonor.intent.action.INITIALIZE_REMINDERS".equals(intent.getAction())) {
                log(this, "ReminderService received ACTION_INITIALIZE_REMINDERS");
                scheduleExistingReminders();
            }
        }
    }

    /**
     * Load all reminders and schedule them
     */
    private void scheduleExistingReminders() {
        // Reminders at or before the current time are excluded, and no sort order is requested.
        final Cursor cursor = getContentResolver().query(NotesContract.NOTES_URI, PROJECTION, "reminder > " + System.currentTimeMillis(), null, null);
        if (cursor != null) {
            final int idIndex = cursor.getColumnIndex("_id");
            final int reminderIndex = cursor.getColumnIndex("reminder");
            if (cursor.moveToFirst()) {
                log(this, "found " + cursor.getCount() + " notes with valid reminders");
                final long startTime = System.currentTimeMillis();
                do {
                    // Each alarm is keyed by the note URI built from its _id, so scheduling a note
                    // twice replaces its earlier alarm rather than adding a second one.
                    setReminder(this, ContentUris.withAppendedId(NotesContract.NOTES_URI, cursor.getLong(idIndex)),
                            cursor.getLong(reminderIndex));
                } while (cursor.moveToNext());
                log(this, "processed " + cursor.getCount() + " reminders in " + (System.currentTimeMillis() - startTime) + "ms");
            }
            cursor.close();
        }
    }

    // Static Helpers

    public static void log(Context context, String message) {}

    /**
     * Schedules the note for reminder at the given time.
     */
    public static void setReminder(Context context, Uri uri, long reminderTime) {
        // The time is checked again against the clock, so a reminder that passed while the loop
        // ran is skipped. A time exactly equal to now is still scheduled, and a null context or
        // URI does nothing.
        if (context != null && uri != null && reminderTime >= System.currentTimeMillis()) {
            log(context, "setting reminder for " + uri.toString() + " (" + NoteTextUtils.getRelativeTime(context, reminderTime) + ")");
            // Build the intent to be triggered, setting the note URI as data.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(null, uri, context, ReminderHandler.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Set the alarm.
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, reminderTime, pi);
        }
    }

    /**
     * Removes an existing reminder for the given note.
     */
    public static void cancelReminder(Context context, Uri uri) {
        // A null context or URI makes this a no-op.
        if (context != null && uri != null) {
            log(context, "canceling reminder for " + uri.toString());
            // Get the existing intent (if present) for the given note URI and
            // remove it from the alarm system.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(null, uri, context, ReminderHandler.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent is built exactly as in setReminder, with request code 0, the note
            // URI as data and the same receiver, so it matches and removes that note's alarm.
            am.cancel(pi);
        }
    }
}
