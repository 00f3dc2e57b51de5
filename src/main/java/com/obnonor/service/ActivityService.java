package com.obnonor.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.RecentActivityFragment;
import com.obnonor.notes.provider.ActivitiesContract;
import com.obnonor.util.PreferenceUtils;
import com.obnonor.util.RecentActivityLoader;

/**
 * An {@link IntentService} subclass that marks recent activity records as read
 * on a separate handler thread.
 */
public class ActivityService extends IntentService
{

    public static final String[] projection = new String[] {
            "_id",
            "api_id",
            "pending_sync"
    };

    static String[] idProjection = new String[] {
        "_id"
    };

    static String unreadSelection = "read == 0";

    private static final String ACTION_MARK_ACTIVITY_READ = "ActivityService.Actions.MarkRead";
    private static final String ACTION_MARK_ALL_READ = "ActivityService.Actions.MarkAllRead";
    private static final String ACTION_MARK_STREAM_READ = "ActivityService.Actions.MarkStreamRead";
    private static final String ACTION_MARK_NOTE_READ = "ActivityService.Actions.MarkNoteRead";
    private static final String EXTRA_ACTIVITY_ID = "ActivityService.Extras.ActivityId";
    private static final String EXTRA_ACTIVITY_NO_FLUSH = "ActivityService.Extras.ActivityNoFlush";
    private static final String EXTRA_STREAM_ID = "ActivityService.Extras.StreamId";
    private static final String EXTRA_NOTE_ID = "ActivityService.Extras.NoteId";

    public static void markAllRead(Context context) {
        if (context != null) {
            Intent intent = new Intent(ACTION_MARK_ALL_READ, null, context, ActivityService.class);
            context.startService(intent);
        }
    }

    public static void markStreamRead(Context context, long streamId) {
        if (context != null) {
            Intent intent = new Intent(ACTION_MARK_STREAM_READ, null, context, ActivityService.class);
            intent.putExtra(EXTRA_STREAM_ID, streamId);
            context.startService(intent);
        }
    }

    public static void markNoteRead(Context context, long noteId) {
        if (context != null) {
            Intent intent = new Intent(ACTION_MARK_NOTE_READ, null, context, ActivityService.class);
            intent.putExtra(EXTRA_NOTE_ID, noteId);
            context.startService(intent);
        }
    }

    public static void markActivityRead(Context context, long activityId) {
        if (context != null) {
            Intent intent = new Intent(ACTION_MARK_ACTIVITY_READ, null, context, ActivityService.class);
            intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
            intent.putExtra(EXTRA_ACTIVITY_NO_FLUSH, true);
            context.startService(intent);
        }
    }

    public ActivityService() {
        super("ActivityService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_MARK_ACTIVITY_READ.equals(action)) {
                final long activityId = intent.getLongExtra(EXTRA_ACTIVITY_ID, -1L);
                final boolean noFlush = intent.getBooleanExtra(EXTRA_ACTIVITY_NO_FLUSH, false);
                markRecordRead(activityId, noFlush);
            } else if (ACTION_MARK_ALL_READ.equals(action)) {
                markQueryRead(unreadSelection, null);
            } else if (ACTION_MARK_STREAM_READ.equals(action)) {
                final long streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1);
                markQueryRead(RecentActivityLoader.STREAM_UNREAD_SELECTION,
                        new String[] {
                            Long.toString(streamId)
                        });
            } else if (ACTION_MARK_NOTE_READ.equals(action)) {
                final long noteId = intent.getLongExtra(EXTRA_NOTE_ID, -1);
                markQueryRead(RecentActivityLoader.NOTE_UNREAD_SELECTION,
                        new String[] {
                            Long.toString(noteId)
                        });
            }
        }
    }

    void markRecordRead(long id, boolean noFlush) {
        // set read state
        updateReadState(id, noFlush);

        // update count
        updateNotificationCount();
    }

    void markRecordReadSynced(long id) {
        // set read state
        updateReadState(id, false);
    }

    void updateReadState(long id, boolean noFlush) {
        // set read state
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        if (!noFlush)
            cv.put("pending_sync", 1);

        Uri uri = ContentUris.withAppendedId(ActivitiesContract.ACTIVITIES_URI, id);
        getContentResolver().update(uri, cv, null, null);
    }

    boolean markQueryRead(String selection, String[] selectionArgs) {
        boolean success = false;

        Cursor c = getContentResolver().query(
                ActivitiesContract.ACTIVITIES_URI,
                idProjection,
                selection,
                selectionArgs,
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int idColumn = c.getColumnIndex("_id");
                    do {
                        long id = c.getLong(idColumn);
                        markRecordReadSynced(id);
                    } while (c.moveToNext());

                    // update count
                    updateNotificationCount();

                    // flush any changes
                    SyncService.requestSync(this);

                    // clear notification if it's future duty is for nought
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(R.id.new_activity_notification);
                }

                success = true;
            } finally {
                c.close();
            }
        }

        return success;
    }

    void updateNotificationCount() {
        int numNew = RecentActivityFragment.countActivities(this);
        PreferenceUtils.putIntPreference(PreferenceManager.getDefaultSharedPreferences(this),
                "num_activity_notifications",
                numNew);
    }

}
