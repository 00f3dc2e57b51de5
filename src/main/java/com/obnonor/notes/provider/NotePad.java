/*
 * Contract constants for the notes content provider: its authority, URI path segments, prebuilt
 * content URIs, table column names, MIME strings and SQL sort clauses. The nested classes gather
 * the names for notes, media, the media-to-note junction, tags and the note-to-tag junction. Every
 * content URI is built as SCHEME + PROVIDER + "/" + path, so a path constant and its URI must
 * change together. The two sortOrder methods turn a stored PREF_SORT_ORDER_* preference key into
 * an ORDER BY clause, Notes for note queries and Media for media queries.
 */
package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for NotePadProvider
 */
public final class NotePad {
    /**
     * Plain int codes 0, 1 and 2 for a pending operation; any stored values depend on these
     * numbers staying fixed.
     */
    public static final int PENDING_OPERATION_NONE = 0;
    public static final int PENDING_OPERATION_SYNC = 1;
    public static final int PENDING_OPERATION_DELETE = 2;
    /**
     * Preference keys that both sortOrder methods compare with equals; renaming one changes which
     * stored preference selects which order, and an unmatched key falls back to the default order.
     */
    public static final String PREF_SORT_ORDER_CREATED_DESCENDING = "noteprefs_sort_order_created_desc";
    public static final String PREF_SORT_ORDER_CREATED_ASCENDING = "noteprefs_sort_order_created_asc";
    public static final String PREF_SORT_ORDER_MODIFIED_DESCENDING = "noteprefs_sort_order_modified_desc";
    public static final String PREF_SORT_ORDER_MODIFIED_ASCENDING = "noteprefs_sort_order_modified_asc";
    public static final String PREF_SORT_ORDER_ALPHA_ASCENDING = "noteprefs_sort_order_alpha_asc";
    public static final String PREF_SORT_ORDER_ALPHA_DESCENDING = "noteprefs_sort_order_alpha_desc";
    /**
     * The scheme already carries "://", so the URIs below are formed by appending the authority
     * directly.
     */
    public static final String SCHEME = "content://";
    public static final String PATH_WIPE_ALL_DATA = "wipe";
    public final static Uri CONTENT_WIPE_URI =
            Uri.parse(SCHEME + NotePad.PROVIDER + "/" + PATH_WIPE_ALL_DATA);
    /**
     * Authority part of every content URI in this class and its nested classes.
     */
    public static final String PROVIDER = "com.obnonor.notes.provider.NotePad";

    /**
     * Instances carry no state; every member used here is static.
     */
    public NotePad() {
    }

    /* Notes table definition
     */
    public final static class Notes implements BaseColumns {

        /**
         * Path segments; each one follows the authority in the CONTENT_ URI of matching name
         * below, e.g. PATH_NOTES gives CONTENT_URI.
         */
        public static final String PATH_NOTES = "notes";
        public static final String PATH_NOTES_SHOW_DELETED = "notes_show_deleted";
        public static final String PATH_COMMENTS = "comments";
        public static final String PATH_TOPNOTES = "topnotes";
        public static final String PATH_NOTES_WITH_IMAGES_QUERY = "notes_with_images";
        public static final String PATH_NOTES_SILENT = "notes_silent";
        public static final String PATH_NOTES_SILENT_DELETE = "notes_silent_delete";
        public static final String PATH_INSERT_MEDIA_FOR_NOTE = "add_media_for_note";
        public static final String PATH_INSERT_MEDIA_FOR_NOTE_SILENT = "add_media_for_note_silent";
        public static final String PATH_NOTE_BY_NODEID = "notes_nodeid";
        public static final String PATH_NOTE_BY_NODEID_SILENT = "notes_nodeid_silent";
        public static final String PATH_NOTE_BY_NODEID_SILENT_DELETE = "notes_nodeid_silent_delete";

        /**
         * The content:// style URL for this table
         */
        public final static Uri CONTENT_TOP_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_TOPNOTES);
        public final static Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTES);
        public final static Uri CONTENT_COMMENTS_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_COMMENTS);
        public static final Uri CONTENT_SHOW_DELETED_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTES_SHOW_DELETED);
        public final static Uri CONTENT_SILENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTES_SILENT);
        public final static Uri CONTENT_SILENT_DELETE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTES_SILENT_DELETE);
        /**
         * The node-id variants share scheme and authority with the others and differ only in the
         * path segment.
         */
        public final static Uri CONTENT_NODEID_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTE_BY_NODEID);
        public final static Uri CONTENT_NODEID_SILENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTE_BY_NODEID_SILENT);
        public final static Uri CONTENT_NODEID_SILENT_DELETE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTE_BY_NODEID_SILENT_DELETE);
        public final static Uri CONTENT_WITH_IMAGES_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTES_WITH_IMAGES_QUERY);
        public final static Uri CONTENT_INSERT_MEDIA_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_INSERT_MEDIA_FOR_NOTE);
        public final static Uri CONTENT_INSERT_MEDIA_SILENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + PATH_INSERT_MEDIA_FOR_NOTE_SILENT);
        /**
         * The note itself
         * <P>Type: TEXT</P>
         */
        public static final String TEXT = "text";
        /**
         * Short version of the note itself
         * <P>Type: TEXT</P>
         */
        public static final String SHORT_TEXT = "short_text";
        /**
         * The latitude and longitude of the note
         */
        public static final String LATITUDE = "latitude";
        /**
         * Stored as its own column beside LATITUDE.
         */
        public static final String LONGITUDE = "longitude";
        /**
         * The timestamp for when the note was created
         * <P>Type: INTEGER (long)</P>
         */
        public static final String CREATED = "created";
        /**
         * The timestamp for when the note was last modified
         * <P>Type: INTEGER (long)</P>
         */
        public static final String TIMESTAMP = "timestamp";
        /**
         * Parent id (primary key) for the note
         * <P>Type: INTEGER (long)</P>
         */
        public static final String PARENT_ID = "parent_id";
        /**
         * Column names for a note's node id and its parent's; the value used for an id not yet
         * assigned is the string NODE_ID_NEVER_SYNCED, so comparisons must use the text "-1"
         * rather than a number.
         */
        public static final String NODEID = "nodeid";
        public static final String PARENT_NODEID = "parent_nodeid";
        /**
         * Parent id value for a note without a parent
         */
        public static final long PARENT_ID_NONE = -1;
        /**
         * Column name for the note's labels, separate from the Tags and NotesTags tables declared
         * further down.
         */
        public static final String LABELS = "labels";
        /**
         * Display order of the note
         * <P>Type: TEXT</P>
         */
        public static final String DISPLAY_ORDER = "display_order";
        /**
         * Hash codes of the note's images
         * <P>Type: TEXT</P>
         */
        public static final String HASHCODES = "hashcodes";
        /**
         * The timestamp for when the note was last modified on the server
         * <P>Type: INTEGER (long)</P>
         */
        public static final String SERVER_MODIFIED_AT = "server_modified_at";
        /**
         * Whether the note is starred
         */
        public static final String ANNOTATION_STARRED = "annotation_starred";


        /**
         * user-defined reminder time for the note
         * <P>Type: INTEGER (long)</P>
         */
        public static final String REMINDER = "reminder";

        /**
         * Sharing column names; nothing in this class interprets their values.
         */
        public static final String SHAREKEY = "sharekey";

        public static final String SHAREURL = "shareURL";

        public static final String PUBLICURL = "publicURL";

        /**
         * Photo columns on the note row itself, separate from the image columns of the Media
         * table.
         */
        public static final String PHOTO = "photo";

        public static final String PHOTO_SRC = "photo_src";

        public static final String PHOTO_THUMB = "photo_thumb";

        public static final String PHOTO_REVISION = "photo_revision";

        /**
         * Named api_pending_op, unlike Media's media_pending_op, so both can appear in one joined
         * result without a name clash.
         */
        public static final String API_PENDING_OP = "api_pending_op";

        /**
         * The default sort order for this table
         */
        public static final String SORT_ORDER_DEFAULT = "timestamp DESC";
        /**
         * Same string as SORT_ORDER_CREATED_ASCENDING; both put the oldest row first.
         */
        public static final String SORT_ORDER_COMMENTS = "created ASC";
        public static final String SORT_ORDER_CREATED_DESCENDING = "created DESC";
        public static final String SORT_ORDER_CREATED_ASCENDING = "created ASC";
        /**
         * Same clause as SORT_ORDER_DEFAULT, so this preference and an unknown key produce the
         * same order.
         */
        public static final String SORT_ORDER_MODIFIED_DESCENDING = "timestamp DESC";
        public static final String SORT_ORDER_MODIFIED_ASCENDING = "timestamp ASC";
        /**
         * SQLite's NOCASE collation folds only ASCII letters, so "apple" sorts before "Banana"
         * while non-ASCII letters still compare with case.
         */
        public static final String SORT_ORDER_ALPHA_ASCENDING =
                "text COLLATE NOCASE ASC";
        /**
         * Groups notes by parent id and then by creation time; notes with PARENT_ID_NONE (-1) come
         * before any parent with a non-negative id.
         */
        public static final String SORT_ORDER_NOTE_VIEW = "parent_id ASC, created ASC";
        public static final String SORT_ORDER_ALPHA_DESCENDING =
                "text COLLATE NOCASE DESC";
        /**
         * More note column names; ALTITUDE through SPEED are further per-note values kept beside
         * LATITUDE and LONGITUDE.
         */
        public static final String CHILD_COUNT = "child_count";
        public static final String DEPTH = "depth";
        public static final String ALTITUDE = "altitude";
        public static final String BEARING = "bearing";
        public static final String ACCURACY_POSITION = "accuracy_position";
        public static final String ACCURACY_ALTITUDE = "accuracy_altitude";
        public static final String SPEED = "speed";
        public static final String SOURCE = "source";
        public static final String VOICE = "voice";
        public static final String ATTACHMENT = "attachment";
        public static final String SOURCE_URL = "source_url";
        /**
         * Note-side owner columns; Media uses media_owner_id, so the two names stay distinct in a
         * join.
         */
        public static final String OWNER = "owner";
        public static final String OWNER_ID = "owner_id";
        /**
         * Reusable string storing the value that is used to mark objects that have not yet been
         * assigned a NodeID
         */
        public static final String NODE_ID_NEVER_SYNCED = "-1";
        /**
         * Mode for note
         * <P>Type: INTEGER</P>
         */
        public static final String MODE = "note_mode";

        /**
         * Maps a preference key to a notes ORDER BY clause by comparing it with each
         * PREF_SORT_ORDER_* constant in turn, keeping SORT_ORDER_DEFAULT when none matches. For
         * example "noteprefs_sort_order_alpha_asc" yields "text COLLATE NOCASE ASC", and an
         * unknown key such as "x" yields "timestamp DESC".
         */
        public static final String sortOrder(String orderPref) {
            String sortOrder = SORT_ORDER_DEFAULT;
            // orderPref must not be null, since equals is called on it.
            if (orderPref.equals(PREF_SORT_ORDER_CREATED_DESCENDING)) {
                sortOrder = SORT_ORDER_CREATED_DESCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_CREATED_ASCENDING)) {
                sortOrder = SORT_ORDER_CREATED_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_MODIFIED_DESCENDING)) {
                sortOrder = SORT_ORDER_MODIFIED_DESCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_MODIFIED_ASCENDING)) {
                sortOrder = SORT_ORDER_MODIFIED_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_ALPHA_ASCENDING)) {
                sortOrder = SORT_ORDER_ALPHA_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_ALPHA_DESCENDING)) {
                sortOrder = SORT_ORDER_ALPHA_DESCENDING;
            }
            // Every path ends with one of this class's SORT_ORDER_* constants, never the input
            // string, so the result can go into SQL unchanged.
            return sortOrder;
        }
    }


    /**
     * Table for linking media files such as photos or voice notes with
     * the note entity.
     */
    public static final class Media implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public final static Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/media");
        /**
         * The Media path constants are declared below but are compile-time constants, so these
         * URIs see their values.
         */
        public final static Uri CONTENT_API_ID_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_MEDIA_BY_API_ID);
        public final static Uri CONTENT_SILENT_DELETE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_MEDIA_SILENT_DELETE);
        public static final Uri CONTENT_PARENT_NOTE_QUERY_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_PARENT_NOTE_OF_MEDIA_QUERY);
        public static final Uri CONTENT_WITH_OWNER_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_MEDIA_WITH_OWNER_QUERY);
        public static final Uri CONTENT_IMAGES_FOR_NOTE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_IMAGES_FOR_NOTE_QUERY);
        public static final Uri CONTENT_VOICE_FOR_NOTE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_VOICE_FOR_NOTE_QUERY);
        public final static Uri CONTENT_ATTACHMENTS_FOR_NOTE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_ATTACHMENTS_FOR_NOTE_QUERY);
        public final static Uri CONTENT_MEDIA_FOR_NOTE_URI =
                Uri.parse(SCHEME + PROVIDER + "/" + Media.PATH_MEDIA_FOR_NOTE_QUERY);

        /**
         * Equals the "media" literal used in CONTENT_URI above; the two must be kept identical by
         * hand.
         */
        public static final String PATH_MEDIA = "media";

        public static final String PATH_MEDIA_BY_API_ID = "media_api_id";

        public static final String PATH_MEDIA_SILENT_DELETE = "media_silent_delete";

        public static final String PATH_PARENT_NOTE_OF_MEDIA_QUERY = "parent_note_of_media";

        public static final String PATH_MEDIA_WITH_OWNER_QUERY = "media_with_owner";

        public static final String PATH_IMAGES_FOR_NOTE_QUERY = "images_for_note";

        public static final String PATH_VOICE_FOR_NOTE_QUERY = "voice_for_note";

        public static final String PATH_ATTACHMENTS_FOR_NOTE_QUERY = "attachments_for_note";

        public static final String PATH_MEDIA_FOR_NOTE_QUERY = "media_for_note";

        /**
         * <P>Type: TEXT</P>
         */
        public static final String FILENAME = "filename";

        /**
         * <P>Type: INTEGER</P>
         */
        public static final String CREATED = "media_created_at";

        /**
         * <P>Type: TEXT</P>
         */
        public static final String API_ID = "media_api_id";

        /**
         * API ID value for media that has not yet been synced.
         */
        public static final String API_ID_NEVER_SYNCED = "-1";

        /**
         * Each image size is its own column of the media row, with an image_ prefix; ORIGINAL uses
         * media_ instead.
         */
        public static final String THUMB = "image_thumb";

        public static final String MEDIUM = "image_medium";

        public static final String LARGE = "image_large";

        public static final String ORIGINAL = "media_original";

        /**
         * The URI to use when downloading/uploading.
         * <P>Type: TEXT</P>
         */
        public static final String SRC = "media_api_src";

        /**
         * A different column from MediaNotes.MEDIA_TYPE ("media_type"), beside which the
         * MEDIA_TYPE_* int codes are declared.
         */
        public static final String MEDIA_TYPE = "media_type_synth";

        public static final String MIME_TYPE = "media_mime_type";

        public static final String SIZE = "media_size";

        /**
         * Prefixed with media_ like the other Media columns so it does not collide with
         * Notes.OWNER_ID in a join.
         */
        public static final String OWNER_ID = "media_owner_id";
        /**
         * API-Specific operation enacted upon this object
         * <P>Type: INTEGER</P>
         */
        public static final String API_PENDING_OP = "media_pending_op";
        /**
         * String prefix for image thumbnails uploaded to the server
         */
        public static final String PREFIX_IMAGE_THUMB = "t";
        /**
         * All four prefixes differ, so no two image sizes share a prefix.
         */
        public static final String PREFIX_IMAGE_MEDIUM = "m";
        public static final String PREFIX_IMAGE_LARGE = "l";
        public static final String PREFIX_IMAGE_ORIGINAL = "o";
        /**
         * MIME strings are compared as exact text; several formats are listed under more than one
         * string (DOC1/DOC2, RTF1 to RTF3, PPT1/PPT2, XLS1/XLS2), so a check for one format has to
         * test every variant.
         */
        public static final String MIME_TYPE_OGG = "application/ogg";
        public static final String MIME_TYPE_MP4 = "video/mp4";
        public static final String MIME_TYPE_3GPP = "video/3gpp";
        public static final String MIME_TYPE_JPEG = "image/jpeg";
        public static final String MIME_TYPE_PNG = "image/png";
        public static final String MIME_TYPE_DOC1 = "application/msword";
        public static final String MIME_TYPE_DOC2 = "application/vnd.ms-word";
        public static final String MIME_TYPE_DOCX =
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        public static final String MIME_TYPE_PDF = "application/pdf";
        public static final String MIME_TYPE_CSV = "text/csv";
        public static final String MIME_TYPE_TEXT = "text/plain";
        public static final String MIME_TYPE_RTF1 = "application/rtf";
        public static final String MIME_TYPE_RTF2 = "text/rtf";
        public static final String MIME_TYPE_RTF3 = "text/richtext";
        public static final String MIME_TYPE_PPTX =
                "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        public static final String MIME_TYPE_PPT1 = "application/mspowerpoint";
        public static final String MIME_TYPE_PPT2 = "application/vnd.ms-powerpoint";
        public static final String MIME_TYPE_XLSX =
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        public static final String MIME_TYPE_XLS1 = "application/msexcel";
        public static final String MIME_TYPE_XLS2 = "application/vnd.ms-excel";
        /**
         * Nothing in this class reads this value.
         */
        public static final String VOICE_HINT = "voice_hint";
        /**
         * The default sort order for this table
         */
        public static final String SORT_ORDER_DEFAULT = "media_created_at DESC";
        /**
         * Same clause as SORT_ORDER_DEFAULT.
         */
        public static final String SORT_ORDER_CREATED_DESCENDING = "media_created_at DESC";
        public static final String SORT_ORDER_CREATED_ASCENDING = "media_created_at ASC";

        /**
         * Accepts the same preference keys as Notes.sortOrder but always orders by
         * media_created_at; only the direction follows the key. For example
         * "noteprefs_sort_order_modified_asc" gives "media_created_at ASC", and an unmatched key
         * gives the default "media_created_at DESC". orderPref must not be null.
         */
        public static final String sortOrder(String orderPref) {
            String sortOrder = SORT_ORDER_DEFAULT;
            if (orderPref.equals(PREF_SORT_ORDER_CREATED_DESCENDING)) {
                sortOrder = SORT_ORDER_CREATED_DESCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_CREATED_ASCENDING)) {
                sortOrder = SORT_ORDER_CREATED_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_MODIFIED_DESCENDING)) {
                // no modified order for media, falls back to created
                sortOrder = SORT_ORDER_CREATED_DESCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_MODIFIED_ASCENDING)) {
                // no modified order for media, falls back to created
                sortOrder = SORT_ORDER_CREATED_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_ALPHA_ASCENDING)) {
                // no alphabetic order for media, falls back to created
                sortOrder = SORT_ORDER_CREATED_ASCENDING;
            } else if (orderPref.equals(PREF_SORT_ORDER_ALPHA_DESCENDING)) {
                // no alphabetic order for media, falls back to created
                sortOrder = SORT_ORDER_CREATED_DESCENDING;
            }

            // Always one of this class's constants.
            return sortOrder;
        }
    }

    /**
     * Junction table
     */
    public final static class MediaNotes {
        /**
         * Junction columns pairing one media row with one note row, plus a type code.
         */
        public static final String MEDIA_ID = "media_id";
        public static final String NOTE_ID = "note_id";
        public static final String MEDIA_TYPE = "media_type";
        /**
         * Type codes 0 to 4, with 0 meaning MEDIA_TYPE_NONE.
         */
        public static final int MEDIA_TYPE_NONE = 0;
        public static final int MEDIA_TYPE_IMAGE = 1;
        public static final int MEDIA_TYPE_AUDIO = 2;
        public static final int MEDIA_TYPE_VIDEO = 3;
        public static final int MEDIA_TYPE_FILE = 4;

        /**
         * The content:// style URL for this table
         */
        public final static Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/media_notes");

        /**
         * Must stay equal to the "media_notes" literal in CONTENT_URI; this class does not
         * implement BaseColumns, so it declares no _ID of its own.
         */
        public static final String PATH_MEDIA_NOTES = "media_notes";
    }

    /**
     * Table for metadata regarding tags
     */
    public static final class Tags implements BaseColumns {
        /**
         * The content:// style URL for this table
         */
        public final static Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/tags");

        /**
         * Matches the "tags" literal in CONTENT_URI above.
         */
        public static final String PATH_TAGS = "tags";

        /**
         * Column holding a tag's text; notes link to tags through NotesTags.
         */
        public static final String TAG = "tag";
    }

    /**
     * Junction table
     */
    public static final class NotesTags implements BaseColumns {
        /**
         * The note id and tag id that make up one link row.
         */
        public static final String NOTE_ID = "note_id";

        public static final String TAG_ID = "tag_id";

        public static final Uri CONTENT_URI =
                Uri.parse(SCHEME + PROVIDER + "/notes_tags");

        public static final String PATH_NOTES_TAGS = "notes_tags";
    }
}
