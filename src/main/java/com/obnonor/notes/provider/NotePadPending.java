package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for NotePadProvider
 */
public class NotePadPending {
    /**
     * This authority differs from NotePad.PROVIDER, so these URIs address a separate provider even
     * where paths such as "notes" and "notes_nodeid" repeat NotePad's.
     */
    public static final String SCHEME = "content://";
    public static final String PROVIDER = "com.obnonor.notes.provider.NotePadPending";

    /**
     * Column names match NotePad.Notes for the same fields; for example, MODE is "note_mode" in
     * both. The default order here is oldest change first, the reverse of NotePad.Notes.
     */
    public static final class Notes implements BaseColumns {

        public final static Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/notes");
        public final static Uri CONTENT_NODEID_URI =
                Uri.parse(SCHEME + PROVIDER + "/notes_nodeid");
        public final static Uri CONTENT_PARENT_NODEID_URI =
                Uri.parse(SCHEME + PROVIDER + "/notes_nodeid_parent");
        /**The text of this note
         * <P>Type: TEXT</P>
         */
        public static final String TEXT = "text";

        /**The timestamp for when the note was created
         * <P>Type: INTEGER (long)</P>
         */
        public static final String CREATED = "created";

        public static final String OWNER = "owner";

        public static final String OWNER_ID = "owner_id";

        public static final String NODEID = "nodeid";

        /**
         * Note mode
         * See Notes.MODE
         * <P>Type: INTEGER (int)</P>
         */
        public static final String MODE = "note_mode";

        public static final String PARENT_NODEID = "parent_nodeid";

        public static final String PHOTO = "photo";

        public static final String SHAREKEY = "sharekey";
        public static final String SHAREURL = "shareURL";

        public static final String LABELS = "labels";
        /**The display order of the note
         * <P>Type: TEXT
         */
        public static final String DISPLAY_ORDER = "display_order";
        public static final String DEPTH = "depth";
        /**The timestamp for when the note was changed
         * <P>Type: INTEGER (long)</P>
         */
        public static final String TIMESTAMP = "timestamp";
        public static final String REMINDER = "reminder";
        /**The latitude and longitude of the note
         */
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

        public static final String ALTITUDE = "altitude";
        public static final String BEARING = "bearing";
        public static final String ACCURACY_POSITION = "accuracy_position";
        public static final String ACCURACY_ALTITUDE = "accuracy_altitude";
        public static final String SPEED = "speed";
        public static final String PENDING_OPERATION = "pending_operation";
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "timestamp ASC";
    }

}
