/*
 * Supplies a DashClock extension that shows the earliest upcoming note reminder owned by the
 * current account. Each update queries notes whose reminder time is later than now, ordered by
 * that time, and takes the first row whose owner matches the account. It publishes that reminder's
 * time, its text and an intent to view the note. When nothing matches or the query fails, it
 * publishes null.
 */
package com.obnonor.service;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.format.DateUtils;

import com.lorrebex.account.AccountPrefs;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.TimeConverter;

import java.text.DateFormat;

public class DashClockReminderExtension extends DashClockExtension {

    /**
     * Only these columns are fetched, and onUpdateData resolves each one by name to a cursor
     * index.
     */
    private static final String[] REMINDER_PROJECTION = {
            "_id",
            "owner_id",
            "owner",
            "text",
            "reminder",
    };

    @Override
    protected void onInitialize(boolean isReconnect) {
        // Asks DashClock to also request an update when the screen turns on, so the relative time
        // shown stays current.
        setUpdateWhenScreenOn(true);
        super.onInitialize(isReconnect);
    }

    @Override
    protected void onUpdateData(int reason) {
        // Find the next upcoming reminder that belongs to the current account.
        String body = null;
        long id = -1;
        // Both id and nextReminder stay -1 unless a matching row is found, and the publish check
        // below relies on that.
        long nextReminder = -1;
        final long now = System.currentTimeMillis();
        final AccountPrefs account = AccountPrefs.from(this);
        try {
            // Filtering on reminder > now and sorting ascending means the first row owned by this
            // account is the soonest future reminder.
            final Cursor cursor = getContentResolver().query(NotesContract.ALL_NOTES_URI,
                    REMINDER_PROJECTION,
                    "reminder > " + now,
                    null,
                    "reminder ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex("_id");
                    final int dataId = cursor.getColumnIndex("owner_id");
                    final int dataName = cursor.getColumnIndex("owner");
                    final int noteIndex = cursor.getColumnIndex("text");
                    final int reminderIndex = cursor.getColumnIndex("reminder");
                    do {
                        // Rows owned by other users are skipped, and the loop breaks at the first
                        // match, so later rows are never read.
                        if (account.isSameUser(cursor.getLong(dataId), cursor.getString(dataName))) {
                            id = cursor.getLong(index);
                            nextReminder = cursor.getLong(reminderIndex);
                            body = cursor.getString(noteIndex).trim();
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException ex) {
            // The notes could not be queried; no reminder is shown.
        }
        // Publish update.
        if (nextReminder > now && id > -1) {
            final String status;
            // A reminder due today shows a span relative to now in minutes, so one 25 minutes
            // ahead reads as in 25 minutes; a reminder on another day shows a short date.
            if (TimeConverter.isSameDay(nextReminder)) {
                status = DateUtils.getRelativeTimeSpanString(nextReminder, now, DateUtils.MINUTE_IN_MILLIS).toString();
            } else {
                status = DateFormat.getDateInstance(DateFormat.SHORT).format(nextReminder);
            }
            final String expandedTitle = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(nextReminder);
            // An empty trimmed text, such as an all-whitespace note, becomes null so no expanded
            // body is shown.
            final String expandedBody = body != null && body.length() == 0 ? null : body;
            // Tapping the extension opens the note's URI, built by appending its _id to NOTES_URI.
            final Intent clickIntent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(NotesContract.NOTES_URI, id));
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final ExtensionData extensionData = new ExtensionData()
                    .visible(true)
                    .icon(R.drawable.ic_stat_reminder)
                    .status(status)
                    .expandedTitle(expandedTitle)
                    .expandedBody(expandedBody)
                    .clickIntent(clickIntent);
            publishUpdate(extensionData);
        } else {
            publishUpdate(null);
        }
    }
}
