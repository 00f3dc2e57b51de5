/*
 * Names the columns of the pending-notes table and the URIs that reach it through the
 * NotePadPending authority. The provider builds its projection map, insert defaults and WHERE
 * clauses from these constants, so renaming one changes the SQL the provider runs.
 */
package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for pending notes database.
 */
public final class PendingNotesContract implements BaseColumns {

    /**
     * When an insert leaves these out, the provider sets the node id to the insert time in
     * milliseconds and the parent node id to -1.
     */
    public static final String NODE_ID = "nodeid";
    public static final String PARENT_NODE_ID = "parent_nodeid";

    public static final String OWNER = "owner";
    public static final String OWNER_ID = "owner_id";

    /** Creation time of the note. */
    public static final String CREATED = "created";

    /** Modification time of the note. */
    public static final String TIMESTAMP = "timestamp";

    public static final String REMINDER = "reminder";
    public static final String SHARE_KEY = "sharekey";
    public static final String SHARE_URL = "shareURL";
    /**
     * The stored column is note_mode, not mode.
     */
    public static final String MODE = "note_mode";

    public static final String TEXT = "text";
    public static final String LABELS = "labels";
    public static final String PHOTO = "photo";

    public static final String DISPLAY_ORDER = "display_order";
    public static final String DEPTH = "depth";

    public static final String PENDING_OPERATION = "pending_operation";

    public static final String POSITION_LATITUDE = "latitude";
    public static final String POSITION_LONGITUDE = "longitude";
    public static final String POSITION_ALTITUDE = "altitude";

    public static final String POSITION_SPEED = "speed";
    public static final String POSITION_BEARING = "bearing";

    public static final String POSITION_ACCURACY_POSITION = "accuracy_position";
    public static final String POSITION_ACCURACY_ALTITUDE = "accuracy_altitude";

    /**
     * Expands to timestamp ASC. The provider's query always uses this order and does not use the
     * caller's.
     */
    public static final String DEFAULT_SORT = TIMESTAMP + " ASC";

    /**
     * Matches code 1 in the provider. With /<id> appended, for example notes/7, it matches code 2.
     */
    public static final Uri PENDING_NOTES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePadPending/notes");

    /**
     * Callers append a numeric node id, for example notes_nodeid/1234, which the provider matches
     * as code 3.
     */
    public static final Uri PENDING_NOTES_NODEID_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePadPending/notes_nodeid");

    /** URI to notes, by note node ID's parent node ID. */
    public static final Uri PENDING_NOTES_NODEID_PARENT_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePadPending/notes_nodeid_parent");

}
