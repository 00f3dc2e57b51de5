/*
 * Serves the single SQLite table notes_pending through the content provider interface under the
 * authority com.obnonor.notes.provider.NotePadPending. A static UriMatcher turns each request URI
 * into a code from 1 to 4. query accepts all four codes, delete and update accept codes 1 to 3,
 * getType accepts 1 and 2, and insert accepts only 1. onCreate must run first, because every other
 * method reaches the database through the helper it builds. Each write that returns sends a change
 * notification, so cursors set up by query can refresh.
 */
package com.obnonor.notes.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Provides access to a database of pending notes.
 */
public class NotePadPendingProvider extends ContentProvider {

    /**
     * Three-column projection of row id, node id and parent node id. Inside query, the parameter
     * of the same name hides this field.
     */
    public static final String[] projection = { PendingNotesContract._ID, PendingNotesContract.NODE_ID, PendingNotesContract.PARENT_NODE_ID };

    /**
     * Assigned in onCreate. Each request opens its database through getWritableDatabase on this
     * helper.
     */
    private PendingNotesDbHelper dbHelper;

    private static final UriMatcher uriMatcher;

    static {
        // Codes: 1 is the whole table, 2 is one row by _id, 3 is rows by node id, 4 is rows by
        // parent node id. The # wildcard matches only a segment of digits, so path segment 1 is
        // numeric whenever codes 2 to 4 match.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.obnonor.notes.provider.NotePadPending", "notes", 1);
        uriMatcher.addURI("com.obnonor.notes.provider.NotePadPending", "notes/#", 2);
        uriMatcher.addURI("com.obnonor.notes.provider.NotePadPending", "notes_nodeid/#", 3);
        uriMatcher.addURI("com.obnonor.notes.provider.NotePadPending", "notes_nodeid_parent/#", 4);
    }

    /**
     * Maps each column a caller may request to the same column name. query installs it only for
     * code 1, where a null projection selects every column listed here.
     */
    private static HashMap projectionMap;
    static {
        projectionMap = new HashMap();

        projectionMap.put(PendingNotesContract._ID, PendingNotesContract._ID);
        projectionMap.put(PendingNotesContract.NODE_ID, PendingNotesContract.NODE_ID);
        projectionMap.put(PendingNotesContract.PARENT_NODE_ID, PendingNotesContract.PARENT_NODE_ID);

        projectionMap.put(PendingNotesContract.OWNER, PendingNotesContract.OWNER);
        projectionMap.put(PendingNotesContract.OWNER_ID, PendingNotesContract.OWNER_ID);

        projectionMap.put(PendingNotesContract.CREATED, PendingNotesContract.CREATED);
        projectionMap.put(PendingNotesContract.TIMESTAMP, PendingNotesContract.TIMESTAMP);
        projectionMap.put(PendingNotesContract.REMINDER, PendingNotesContract.REMINDER);
        projectionMap.put(PendingNotesContract.SHARE_KEY, PendingNotesContract.SHARE_KEY);
        projectionMap.put(PendingNotesContract.SHARE_URL, PendingNotesContract.SHARE_URL);
        projectionMap.put(PendingNotesContract.MODE, PendingNotesContract.MODE);

        projectionMap.put(PendingNotesContract.TEXT, PendingNotesContract.TEXT);
        projectionMap.put(PendingNotesContract.LABELS, PendingNotesContract.LABELS);
        projectionMap.put(PendingNotesContract.PHOTO, PendingNotesContract.PHOTO);

        projectionMap.put(PendingNotesContract.DISPLAY_ORDER, PendingNotesContract.DISPLAY_ORDER);
        projectionMap.put(PendingNotesContract.DEPTH, PendingNotesContract.DEPTH);

        projectionMap.put(PendingNotesContract.PENDING_OPERATION, PendingNotesContract.PENDING_OPERATION);

        projectionMap.put(PendingNotesContract.POSITION_LATITUDE, PendingNotesContract.POSITION_LATITUDE);
        projectionMap.put(PendingNotesContract.POSITION_LONGITUDE, PendingNotesContract.POSITION_LONGITUDE);
        projectionMap.put(PendingNotesContract.POSITION_ALTITUDE, PendingNotesContract.POSITION_ALTITUDE);

        projectionMap.put(PendingNotesContract.POSITION_SPEED, PendingNotesContract.POSITION_SPEED);
        projectionMap.put(PendingNotesContract.POSITION_BEARING, PendingNotesContract.POSITION_BEARING);

        projectionMap.put(PendingNotesContract.POSITION_ACCURACY_POSITION, PendingNotesContract.POSITION_ACCURACY_POSITION);
        projectionMap.put(PendingNotesContract.POSITION_ACCURACY_ALTITUDE, PendingNotesContract.POSITION_ACCURACY_ALTITUDE);
    }

    /**
     * Create a new database or open an existing database.
     */
    @Override
    public boolean onCreate() {
        // Builds the helper with the file name note_pad_pending.db, a null third argument and
        // version 15. Returning true reports the provider as loaded.
        dbHelper = new PendingNotesDbHelper(getContext(), "note_pad_pending.db", null, 15);
        return true;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Unmatched URIs fall to default and throw, including notes/ with a non-numeric id.
        switch (uriMatcher.match(uri)) {

        case 1:
            //All entries
            qb.setTables("notes_pending");
            qb.setProjectionMap(projectionMap);
            break;

        case 2:
            //Specific entry
            qb.setTables("notes_pending");
            // appendWhere puts this test ahead of any caller selection, and the builder joins the
            // two with AND. For example, …NotePadPending/notes/42 with selection text = ? becomes
            // _id = 42 AND (text = ?).
            qb.appendWhere(PendingNotesContract._ID + " = " + uri.getPathSegments().get(1));
            break;

        case 3:
            //Note by node ID of Note
            qb.setTables("notes_pending");
            // Same pattern as code 2, but the digits are compared with the nodeid column, so
            // several rows can match.
            qb.appendWhere(PendingNotesContract.NODE_ID + " = " + uri.getPathSegments().get(1));
            break;

        case 4:
            //Note by node ID of parent
            qb.setTables("notes_pending");
            // Selects every pending row whose parent_nodeid equals the digits in the URI.
            qb.appendWhere(PendingNotesContract.PARENT_NODE_ID + " = " + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }


        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // getWritableDatabase sits before the try, so a failure to open the database still reaches
        // the caller. This variable stays null if the query itself throws.
        Cursor c = null;
        try {
            // The sortOrder argument is not passed on; rows always come back in DEFAULT_SORT
            // order, by ascending timestamp.
            c = qb.query(db, projection, selection, selectionArgs, null, null, PendingNotesContract.DEFAULT_SORT);

            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);

        } catch (Exception e) {
        }
        // Any exception from the query or from setting the notification URI is caught above.
        // Callers must therefore expect null, or a cursor without a notification URI.
        return c;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        String type;
        // Node-id URIs (codes 3 and 4) throw here even though query accepts them.
        switch (uriMatcher.match(uri)) {
        case 1:
            type = "vnd.android.cursor.dir/vnd.obnonor.note";
            break;

        case 2:
            type = "vnd.android.cursor.item/vnd.obnonor.note";
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Copying initialValues keeps the defaults filled in below out of the caller's object.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Used only as the default NODE_ID. A row inserted without one gets the current time in
        // milliseconds as its node id, so two such inserts in the same millisecond share that id.
        Long now = Calendar.getInstance().getTime().getTime();

        // Each default fills only an absent key. A key the caller supplied, even with a null
        // value, is kept as given.
        if (values.containsKey(PendingNotesContract.NODE_ID) == false) {
            values.put(PendingNotesContract.NODE_ID, now);
        }

        if (values.containsKey(PendingNotesContract.PARENT_NODE_ID) == false) {
            values.put(PendingNotesContract.PARENT_NODE_ID, -1);
        }

        if (values.containsKey(PendingNotesContract.SHARE_URL) == false) {
            values.put(PendingNotesContract.SHARE_URL, "");
        }

        if (values.containsKey(PendingNotesContract.MODE) == false) {
            values.put(PendingNotesContract.MODE, "");
        }

        if (values.containsKey(PendingNotesContract.OWNER) == false) {
            values.put(PendingNotesContract.OWNER, "Me");
        }

        if (values.containsKey(PendingNotesContract.CREATED) == false) {
            // CREATED and TIMESTAMP each read the clock again instead of reusing now, so they can
            // differ slightly from each other and from the default NODE_ID.
            values.put(PendingNotesContract.CREATED, Calendar.getInstance().getTime().getTime());
        }

        if (values.containsKey(PendingNotesContract.TIMESTAMP) == false) {
            values.put(PendingNotesContract.TIMESTAMP, Calendar.getInstance().getTime().getTime());
        }

        if (values.containsKey(PendingNotesContract.REMINDER) == false) {
            values.put(PendingNotesContract.REMINDER, 0);
        }

        if (values.containsKey(PendingNotesContract.TEXT) == false) {
            values.put(PendingNotesContract.TEXT, "");
        }

        if (values.containsKey(PendingNotesContract.LABELS) == false) {
            values.put(PendingNotesContract.LABELS, "");
        }

        if (values.containsKey(PendingNotesContract.PHOTO) == false) {
            values.put(PendingNotesContract.PHOTO, "");
        }

        if (values.containsKey(PendingNotesContract.PENDING_OPERATION) == false) {
            values.put(PendingNotesContract.PENDING_OPERATION, -1);
        }

        // All seven position fields default to 0.0 when the caller leaves them out.
        if (values.containsKey(PendingNotesContract.POSITION_LATITUDE) == false) {
            values.put(PendingNotesContract.POSITION_LATITUDE, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_LONGITUDE) == false) {
            values.put(PendingNotesContract.POSITION_LONGITUDE, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_ALTITUDE) == false) {
            values.put(PendingNotesContract.POSITION_ALTITUDE, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_SPEED) == false) {
            values.put(PendingNotesContract.POSITION_SPEED, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_BEARING) == false) {
            values.put(PendingNotesContract.POSITION_BEARING, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_ACCURACY_POSITION) == false) {
            values.put(PendingNotesContract.POSITION_ACCURACY_POSITION, 0.0);
        }

        if (values.containsKey(PendingNotesContract.POSITION_ACCURACY_ALTITUDE) == false) {
            values.put(PendingNotesContract.POSITION_ACCURACY_ALTITUDE, 0.0);
        }

        // Insert the new row, will return the row number if successful
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // OWNER_ID, SHARE_KEY, DISPLAY_ORDER and DEPTH get no default above and are written only
        // if the caller supplies them. The note argument matters to SQLite only for an empty row,
        // which the defaults rule out.
        long rowId = db.insert("notes_pending", "note", values);

        // SQLiteDatabase.insert returns -1 on failure, which this test rejects.
        if (rowId > 0) {
            // The returned URI has the notes/<rowId> form that the matcher maps to code 2. For
            // example, row 7 gives …NotePadPending/notes/7.
            Uri noteUri = ContentUris.withAppendedId(PendingNotesContract.PENDING_NOTES_URI, rowId);

            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // Code 4 (parent node id) has no case here and throws.
        switch (uriMatcher.match(uri)) {
        case 1:
            // For code 1 the caller's where decides alone, and a null where deletes every row.
            count = db.delete("notes_pending", where, whereArgs);
            break;

        case 2:
            String noteId = uri.getPathSegments().get(1);
            // Caller conditions are ANDed after the id test. For notes/5 with where text = ?, the
            // clause becomes _id = 5 AND (text = ?).
            count = db.delete("notes_pending", PendingNotesContract._ID + " = " + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case 3:
            String nodeId = uri.getPathSegments().get(1);
            count = db.delete("notes_pending", PendingNotesContract.NODE_ID + " = " + nodeId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Observers are notified on the request URI, even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case 1:
            // With code 1 and a null where, every row in the table receives values.
            count = db.update("notes_pending", values, where, whereArgs);
            break;

        case 2:
            String noteId = uri.getPathSegments().get(1);
            count = db.update("notes_pending", values, PendingNotesContract._ID + " = " + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case 3:
            String nodeId = uri.getPathSegments().get(1);
            // An exception from the update below leaves the method before the change notification
            // is sent.
            count = 0;
            // Any exception here is passed on to the caller.
            try {
                count = db.update("notes_pending", values, PendingNotesContract.NODE_ID + " = " + nodeId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            } catch (RuntimeException e) { throw e; }
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Notifies on the request URI whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


}
