/*
 * Serves one SQLite table of notification identifiers and their state codes through the
 * content-provider interface. DatabaseHelper creates the table the first time a query, insert,
 * update or delete asks for the writable database, and the static URL_MATCHER decides for each
 * call whether the URI names the whole table (NOTIFICATIONS) or one row by numeric id
 * (NOTIFICATION_BY_ID). Query and update accept both forms; insert, bulkInsert and delete accept
 * only the table URI and throw IllegalArgumentException otherwise. bulkInsert, update and delete
 * notify observers of their URI after writing, and returned cursors are registered for those
 * notifications.
 */
package com.obnonor.notes.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obnonor.notes.R;

import java.util.HashMap;

/**
 * A simple and specific ContentProvider for storing
 * "state" tied to notifications that have been dismissed,
 * clicked, and shown.
 */

public class NotificationsProvider extends ContentProvider {

    // Insure that DATABASE_VERSION is bumped with the DB Schema changes, see onUpgrade
    private static final int DATABASE_VERSION = 1;

    /**
     * Table name used by every SQL call here; it must match the name in onCreate's CREATE TABLE.
     */
    private static final String NOTIFICATIONS_TABLE_NAME =
            "notifications";

    /**
     * File name of the database that DatabaseHelper opens.
     */
    private static final String DATABASE_NAME = "notifications.db";

    /**
     * Match codes 0 and 1; UriMatcher.NO_MATCH is -1, so neither clashes with an unmatched URI.
     */
    private static final int NOTIFICATIONS = 0;
    private static final int NOTIFICATION_BY_ID = 1;
    private static final UriMatcher URL_MATCHER;
    /**
     * Filled once in the static block and handed to every query's SQLiteQueryBuilder.
     */
    private static HashMap<String, String> NOTIFICATIONS_PROJECTION_MAP;

    /**
     * Public list of the three columns, the same three keys as the projection map.
     */
    public static final String[] PROJECTION = {
            Notifications._ID,
            Notifications.IDENTIFIER,
            Notifications.STATE,
    };

    /**
     * Set in onCreate; every data method reads it, so they rely on onCreate having run first.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Log tag taken from the app_name string resource when the helper is built.
         */
        private String logcatName;

        public DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
            logcatName = context.getString(R.string.app_name);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            Log.i(logcatName, "creating notifications database table");
            // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so the row id returned by insert
            // is the _id; state defaults to 0, which is STATE_UNSEEN.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME + " ("
                    + Notifications._ID + " INTEGER PRIMARY KEY, "
                    + Notifications.IDENTIFIER + " TEXT, "
                    + Notifications.STATE + " INTEGER DEFAULT 0 NOT NULL"
                    + ")");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Logs the version change only; the table is left as it is.
            Log.i(logcatName, "upgrading notifications database from version " + oldVersion + " to version " + newVersion);
            // Currently no upgrade path
            Log.e(logcatName, "Unsupported notifications database upgrade path!");
        }
    }

    /**
     * Initialize the provider by creating the underlying database
     */
    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper defers opening the file, so the table is created on the first
        // getWritableDatabase call, not here.
        mOpenHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Returning true reports that the provider loaded.
        return true;
    }

    /**
     * This method is required in order to query the supported types. It's
     * also useful in our own query() method to determine the type of Uri
     * received.
     */
    @Override
    public String getType(final Uri uri) {
        // The list URI gets a dir type and the id URI an item type; any other URI throws.
        switch (URL_MATCHER.match(uri)) {
            case NOTIFICATIONS:
                return "vnd.android.cursor.dir/vnd.obnonor.notification";

            case NOTIFICATION_BY_ID:
                return "vnd.android.cursor.item/vnd.obnonor.notification";

            default:
                throw new IllegalArgumentException("Cannot map type to URI: " + uri);
        }
    }

    @Override
    public Cursor query(final Uri url, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sort) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Reads also use the writable database, which also triggers table creation on first use.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Generate the body of the query.
        switch (URL_MATCHER.match(url)) {
            case NOTIFICATIONS:
                qb.setTables(NOTIFICATIONS_TABLE_NAME);
                qb.setProjectionMap(NOTIFICATIONS_PROJECTION_MAP);
                break;

            case NOTIFICATION_BY_ID:
                qb.setTables(NOTIFICATIONS_TABLE_NAME);
                qb.setProjectionMap(NOTIFICATIONS_PROJECTION_MAP);
                // The "#" pattern guarantees the last segment is digits; for .../notifications/7
                // this adds _id == 7, which the builder ANDs with any caller selection.
                qb.appendWhere(Notifications._ID + " == " + url.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unhandled query URI: " + url);
        }

        // No GROUP BY or HAVING; sort becomes the ORDER BY, and with null sort SQLite leaves row
        // order unspecified.
        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sort);
        // Ties the cursor to url so a later notifyChange on that URI tells its observers to
        // reload.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        final ContentValues values;
        if (initialValues != null) {
            // Works on a copy of the caller's values; a null argument becomes an empty set that
            // the null-column hack below still allows to insert.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Generate the body of the query.
        switch (URL_MATCHER.match(uri)) {
            case NOTIFICATIONS:
                // Passing IDENTIFIER as the null-column hack lets an empty value set still insert
                // a row, with identifier NULL and state at its default 0.
                final long rowID = db.insert(
                        NOTIFICATIONS_TABLE_NAME,
                        Notifications.IDENTIFIER,
                        values
                );

                // db.insert returns -1 on failure; otherwise the new URI ends in the row id, e.g.
                // row 12 gives .../notifications/12.
                if (rowID > -1) {
                    return ContentUris.withAppendedId(Notifications.CONTENT_URI, rowID);
                }
                break;

            default:
                throw new IllegalArgumentException("Unhandled insert URI: " + uri);
        }
        // Reached only when db.insert returned -1.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int bulkInsert(final Uri uri, ContentValues[] values) {
        // A null array becomes one empty row, so the call then inserts one row and returns 1.
        if (values == null) {
            values = new ContentValues[]{new ContentValues()};
        }
        // Generate the body of the query.
        final SQLiteDatabase db;
        switch (URL_MATCHER.match(uri)) {
            case NOTIFICATIONS:
                db = mOpenHelper.getWritableDatabase();
                try {
                    // All rows share one transaction. If an exception escapes before
                    // setTransactionSuccessful, endTransaction rolls back the whole batch, the
                    // exception is logged and 0 is returned.
                    db.beginTransaction();
                    // Each row goes through the same null-column hack as insert.
                    for (ContentValues value : values) {
                        db.insert(
                                NOTIFICATIONS_TABLE_NAME,
                                Notifications.IDENTIFIER,
                                value
                        );
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(getContext().getString(R.string.app_name), "notifications content provider caught an exception", e);
                    return 0;
                } finally {
                    // Commits when setTransactionSuccessful was reached and rolls back otherwise.
                    db.endTransaction();
                }

                // Only reached after a commit, since the catch branch returns first.
                getContext().getContentResolver().notifyChange(uri, null);
                // The count is the array length, e.g. three value sets give 3.
                return values.length;

            default:
                throw new IllegalArgumentException("Unhandled bulk insert URI: " + uri);
        }

    }

    @Override
    public int update(final Uri url, final ContentValues values, final String where, final String[] whereArgs) {
        final int count;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (URL_MATCHER.match(url)) {
            case NOTIFICATION_BY_ID:
                count = db.update(
                        NOTIFICATIONS_TABLE_NAME,
                        values,
                        Notifications._ID + " == " + url.getLastPathSegment()
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );
                break;
            case NOTIFICATIONS:
                count = db.update(
                        NOTIFICATIONS_TABLE_NAME,
                        values,
                        where,
                        whereArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unhandled update URI: " + url);
        }

        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    @Override
    public int delete(final Uri url, final String where, final String[] whereArgs) {
        final SQLiteDatabase db;
        int count;

        switch (URL_MATCHER.match(url)) {
            case NOTIFICATIONS:
                db = mOpenHelper.getWritableDatabase();
                count = db.delete(NOTIFICATIONS_TABLE_NAME,
                        !TextUtils.isEmpty(where) ? where : Integer.toString(1), whereArgs);
                getContext().getContentResolver().notifyChange(url, null);
                return count;

            default:
                throw new IllegalArgumentException("Unhandled delete URI: " + url);
        }
    }

    static {
        // UriMatcher for the notifications table and single notifications by id.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // The plain path maps to NOTIFICATIONS, and the path plus "/#" maps to NOTIFICATION_BY_ID;
        // "#" matches only a numeric segment.
        URL_MATCHER.addURI(
                Notifications.PROVIDER, Notifications.PATH_NOTIFICATIONS, NOTIFICATIONS
        );
        URL_MATCHER.addURI(
                Notifications.PROVIDER, Notifications.PATH_NOTIFICATIONS + "/#", NOTIFICATION_BY_ID
        );

        // Create and initialize projection map for all columns.  This is necessary to correctly handle
        // aliases in the projection, because the projection maps aliases to
        // actual column names.
        NOTIFICATIONS_PROJECTION_MAP = new HashMap<>();

        // Each column maps to itself, so the builder accepts these three names in a projection.
        NOTIFICATIONS_PROJECTION_MAP.put(Notifications._ID, Notifications._ID);
        NOTIFICATIONS_PROJECTION_MAP.put(Notifications.IDENTIFIER, Notifications.IDENTIFIER);
        NOTIFICATIONS_PROJECTION_MAP.put(Notifications.STATE, Notifications.STATE);
    }
}
