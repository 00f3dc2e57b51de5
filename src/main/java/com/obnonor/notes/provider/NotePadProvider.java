/*
 * Serves a local SQLite database of notes, comments, media, tags, streams, users, activities and
 * check items through content URIs, which a static UriMatcher turns into integer codes. query,
 * insert, update and delete each switch on that code. Queries build a SQLiteQueryBuilder from a
 * table join plus a projection map, and writes run in SQLite transactions and then send change
 * notifications through the ContentResolver. A pending-op column on notes, media, streams,
 * note-stream links and check items records local edits for sync: client URIs set it to 1, and
 * deleting a row that already has a server id sets it to 2 and keeps the row. The "_silent" URIs
 * skip both marks and delete outright. Most list queries filter out rows whose pending-op is 2,
 * and the private helpers look up ids, keep tags in step with hashtags in note text, fill
 * defaults, remove media files and schedule or cancel reminders.
 */
package com.obnonor.notes.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.GhostSpaceItem;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.service.ReminderService;
import com.obnonor.util.CheckItemPositioner;
import com.obnonor.util.Hashtags;
import com.obnonor.util.NoteTextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Content provider for notes, comments, media, tags, streams, users, activities and check items.
 */
public class NotePadProvider extends ContentProvider {

    // Used for logging
    private String logTag;

    // Projections
    public static final String[] noteIdProjection = {
        "_id", "nodeid", "parent_id", "parent_nodeid"
    };
    /**
     * The four file path columns of a media row. The wipe and deleteMediaFiles read them so that
     * deleteMediaFilesFromCursor can remove each file from disk before the row is gone.
     */
    public static final String[] mediaFileProjection = {
        "image_thumb", "image_medium", "image_large", "media_original"
    };
    /**
     * Columns of the media-to-note link table. MATCH_PARENT_NOTE_ID_OF_MEDIA reads note_id through
     * it, and deleteNoteMedia reads media_id through it.
     */
    public static final String[] mediaNoteProjection = {
        "media_id", "note_id"
    };
    /**
     * Used by findMediaIdByApiId, which reads only _id from it; the other columns are fetched but
     * not used there.
     */
    public static final String[] mediaProjection = {
        "_id",
        "media_api_src",
        "media_mime_type",
        "media_created_at",
        "media_size",
        "filename",
        "voice_hint",
    };
    /**
     * The columns are qualified with the table name and aliased, so they keep plain names when
     * tags is joined with notes_tags and notes, which have _id columns of their own.
     */
    public static final String[] tagProjection = {
        "tags._id AS _id",
        "tags.tag AS tag",
    };
    public static final String[] tagNoteProjection = {
        "_id",
        "tag_id",
        "note_id",
    };
    /**
     * notifyNotesForStreams queries the streams URI with this projection and reads only _id from
     * each row.
     */
    public static final String[] streamProjection = {
        "_id",
        "stream_api_id",
        "stream_pending_op",
        "stream_name",
        "stream_description",
        "stream_created_by",
        "stream_created_at",
        "stream_modified_at",
        "stream_server_modified_at",
    };
    /**
     * user_id and user_name are keys only of streamUserColumnMap. This projection therefore fits
     * the stream URIs whose query joins users, and it is rejected by MATCH_STREAM_NODE_ID, which
     * uses streamColumnMap.
     */
    public static final String[] streamDetailProjection = {
        "_id",
        "stream_api_id",
        "stream_pending_op",
        "stream_name",
        "stream_color_code",
        "stream_position",
        "stream_description",
        "stream_created_by",
        "stream_created_at",
        "stream_modified_at",
        "stream_server_modified_at",
        "user_id",
        "user_name",
    };
    /**
     * The three keys of noteStreamColumnMap, used for reading the raw note-stream link rows.
     */
    public static final String[] noteStreamProjection = {
        "note_id",
        "stream_id",
        "notes_streams_pending_op",
    };
    /**
     * Matches noteStreamJoinedColumnMap, where _id is the stream's id and not the note's. nodeid
     * and server_modified_at come from the joined notes row.
     */
    public static final String[] noteStreamJoinedProjection = {
        "note_id",
        "stream_id",
        "notes_streams_pending_op",
        "nodeid",
        "server_modified_at",
        "_id",
        "stream_api_id",
        "stream_name",
    };
    /**
     * Plain user columns. userColumnMap also offers user_isnt_me, which is not listed here.
     */
    public static final String[] userProjection = {
        "_id",
        "user_id",
        "user_name",
    };
    /**
     * Each name is a key of activityColumnMap, so this projection fits the activity URIs.
     */
    public static final String[] activityProjection = {
        "_id",
        "api_id",
        "type",
        "action",
        "activity_at",
        "read",
        "stream_id",
        "note_id",
    };
    /**
     * Every name here is a key of checkItemColumnMap. Several of them, such as checked,
     * checked_by, modified and position, are not keys of noteColumnMap, so this projection fits
     * the check item URIs.
     */
    public static final String[] noteProjection = {
        "_id",
        "api_id",
        "parent_id",
        "created",
        "modified",
        "server_modified_at",
        "text",
        "checked",
        "owner_id",
        "owner",
        "checked_by_id",
        "checked_by",
        "annotations",
        "api_pending_op",
        "pending_sync",
        "position",
    };
    /**
     * Used by the wipe, the reminder helpers and removeShortcut. They read a note's reminder time
     * and text either from the notes table or through the note URI.
     */
    private static final String[] reminderProjection = {
        "_id",
        "text",
        "reminder",
    };

    // Authority of this provider
    private static final String AUTHORITY = "com.obnonor.notes.provider.NotePad";

    // Used as an incoming URI pattern matcher
    private static final UriMatcher uriMatcher;

    /**
     * Match codes are grouped by hundreds per entity: 1xx notes, 2xx media, 3xx tags, 4xx streams,
     * 5xx users, 6xx activities and 7xx check items. The wipe URI uses code 0, which differs from
     * UriMatcher.NO_MATCH (-1), so the wipe is a real match.
     */
    private static final int MATCH_ALL_NOTES = 100;
    private static final int MATCH_NOTES = 101;
    private static final int MATCH_NOTES_DELETED = 102;
    /**
     * Each _SILENT code shares the table and filters of its plain counterpart. In insert, update
     * and delete, the silent case sets a flag and then falls through into the plain case, so the
     * row is not marked as a pending local change.
     */
    private static final int MATCH_NOTES_SILENT = 103;
    private static final int MATCH_NOTE_ID = 104;
    private static final int MATCH_NOTE_ID_SILENT = 105;
    /**
     * NODEID codes find a note by the text id in the last path segment instead of the local
     * numeric _id. That segment is always escaped with sqlEscapeString before it goes into SQL.
     */
    private static final int MATCH_NOTE_NODEID = 106;
    private static final int MATCH_NOTE_NODEID_SILENT = 107;
    private static final int MATCH_NOTES_WITH_PHOTOS = 108;
    private static final int MATCH_COMMENTS = 109;
    private static final int MATCH_NOTES_FOR_STREAM_ID = 110;
    private static final int MATCH_NOTES_AND_TAGS = 111;
    private static final int MATCH_SUGGEST = 112;
    private static final int MATCH_CONTRIBUTORS = 113;

    private static final int MATCH_MEDIA = 200;
    private static final int MATCH_MEDIA_SILENT = 201;
    private static final int MATCH_MEDIA_ID = 202;
    private static final int MATCH_MEDIA_ID_SILENT = 203;
    private static final int MATCH_MEDIA_NODE_ID = 204;
    private static final int MATCH_PARENT_NOTE_ID_OF_MEDIA = 205;
    /**
     * Insert-only URI. The note id in the path becomes the note_id of the media_notes link row
     * written along with the new media row.
     */
    private static final int MATCH_ADD_MEDIA_FOR_NOTE_ID = 206;
    private static final int MATCH_ADD_MEDIA_FOR_NOTE_ID_SILENT = 207;
    private static final int MATCH_MEDIA_NOTES = 208;
    private static final int MATCH_MEDIA_WITH_OWNER = 209;
    private static final int MATCH_IMAGES_OF_NOTE = 210;
    private static final int MATCH_VOICE_OF_NOTE = 211;
    private static final int MATCH_ATTACHMENTS_OF_NOTE = 212;
    private static final int MATCH_MEDIA_OF_NOTE = 213;
    private static final int MATCH_FREE_MEDIA = 214;
    private static final int MATCH_PRO_MEDIA = 215;

    private static final int MATCH_TAGS = 300;
    private static final int MATCH_TAG_ID = 301;
    private static final int MATCH_NOTE_TAGS = 302;
    private static final int MATCH_NOTES_TAGS = 303;
    private static final int MATCH_STREAM_TAGS = 304;

    private static final int MATCH_STREAMS = 400;
    private static final int MATCH_STREAMS_DELETED = 401;
    private static final int MATCH_STREAMS_SILENT = 402;
    private static final int MATCH_STREAM_ID = 403;
    private static final int MATCH_STREAM_ID_SILENT = 404;
    private static final int MATCH_STREAMS_FOR_NOTE_ID = 405;
    private static final int MATCH_NOTES_STREAMS = 406;
    private static final int MATCH_NOTES_STREAMS_SILENT = 407;
    private static final int MATCH_NOTES_AND_STREAMS = 408;
    private static final int MATCH_NOTE_STREAM = 409;
    private static final int MATCH_NOTE_STREAM_SILENT = 410;
    private static final int MATCH_STREAM_NODE_ID = 411;
    private static final int MATCH_STREAM_NODE_ID_SILENT = 412;
    /**
     * Handled only by update, which reorders every stream listed in a comma-separated value.
     */
    private static final int MATCH_STREAM_POSITIONS = 413;

    private static final int MATCH_USERS = 500;
    private static final int MATCH_USER_ID = 501;
    private static final int MATCH_STREAM_CONTRIBUTORS = 502;
    private static final int MATCH_STREAM_CONTRIBUTORS_JOINED = 503;

    private static final int MATCH_ACTIVITIES = 600;
    private static final int MATCH_ACTIVITIES_JOINED = 601;
    private static final int MATCH_ACTIVITY_ID = 602;

    private static final int MATCH_CHECKITEMS = 700;
    private static final int MATCH_CHECKITEMS_SILENT = 701;
    private static final int MATCH_CHECKITEMS_ID = 702;
    private static final int MATCH_CHECKITEMS_ID_SILENT = 703;
    private static final int MATCH_CHECKITEMS_API_ID = 704;
    private static final int MATCH_CHECKITEMS_API_ID_SILENT = 705;
    private static final int MATCH_CHECKITEMS_FOR_NOTE_ID = 706;
    /**
     * Insert-only URI. The note id in the path overrides any parent_id the caller passed for the
     * new check item.
     */
    private static final int MATCH_ADD_CHECKITEM_FOR_NOTE_ID = 708;
    private static final int MATCH_ADD_CHECKITEM_FOR_NOTE_ID_SILENT = 709;
    /**
     * Handled only by update, which hands the actual reordering to CheckItemPositioner.
     */
    private static final int MATCH_CHECKITEMS_SWAP_POSITION = 710;

    static {

        // Create and initialize URI matcher.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Maps local data wipe to a path
        uriMatcher.addURI(AUTHORITY, "wipe", 0);

        // In these patterns "#" matches one numeric path segment and "*" matches any one segment.
        // The handlers read that segment back with getLastPathSegment or ContentUris.parseId.
        uriMatcher.addURI(AUTHORITY, "notes", MATCH_NOTES);
        uriMatcher.addURI(AUTHORITY, "notes_and_tags", MATCH_NOTES_AND_TAGS);
        uriMatcher.addURI(AUTHORITY, "notes/#", MATCH_NOTE_ID);
        // "all_notes" is not numeric, so the "notes/#" pattern above never claims it and the two
        // patterns do not collide.
        uriMatcher.addURI(AUTHORITY, "notes/all_notes", MATCH_ALL_NOTES);
        uriMatcher.addURI(AUTHORITY, "notes_show_deleted", MATCH_NOTES_DELETED);
        uriMatcher.addURI(AUTHORITY, "notes_silent", MATCH_NOTES_SILENT);
        uriMatcher.addURI(AUTHORITY, "notes_silent/#", MATCH_NOTE_ID_SILENT);
        // The number here is the parent note's id. Queries return its comments, and updates touch
        // all of its comments at once.
        uriMatcher.addURI(AUTHORITY, "comments/#", MATCH_COMMENTS);
        uriMatcher.addURI(AUTHORITY, "notes_nodeid/*", MATCH_NOTE_NODEID);
        uriMatcher.addURI(AUTHORITY, "notes_nodeid_silent/*", MATCH_NOTE_NODEID_SILENT);
        uriMatcher.addURI(AUTHORITY, "notes_with_images", MATCH_NOTES_WITH_PHOTOS);
        uriMatcher.addURI(AUTHORITY, "notes_for_stream/#", MATCH_NOTES_FOR_STREAM_ID);
        uriMatcher.addURI(AUTHORITY, "voice_for_note/#", MATCH_VOICE_OF_NOTE);
        uriMatcher.addURI(AUTHORITY, "add_media_for_note/#", MATCH_ADD_MEDIA_FOR_NOTE_ID);
        uriMatcher.addURI(AUTHORITY, "add_media_for_note_silent/#", MATCH_ADD_MEDIA_FOR_NOTE_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "add_checkitem_for_note/#", MATCH_ADD_CHECKITEM_FOR_NOTE_ID);
        uriMatcher.addURI(AUTHORITY, "add_checkitem_for_note_silent/#", MATCH_ADD_CHECKITEM_FOR_NOTE_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "contributors_for_note/#", MATCH_CONTRIBUTORS);
        uriMatcher.addURI(AUTHORITY, "media", MATCH_MEDIA);
        uriMatcher.addURI(AUTHORITY, "media/#", MATCH_MEDIA_ID);
        uriMatcher.addURI(AUTHORITY, "media_silent", MATCH_MEDIA_SILENT);
        uriMatcher.addURI(AUTHORITY, "media_silent/#", MATCH_MEDIA_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "media_free", MATCH_FREE_MEDIA);
        uriMatcher.addURI(AUTHORITY, "media_pro", MATCH_PRO_MEDIA);
        uriMatcher.addURI(AUTHORITY, "media_api_id/*", MATCH_MEDIA_NODE_ID);
        uriMatcher.addURI(AUTHORITY, "parent_note_of_media/#", MATCH_PARENT_NOTE_ID_OF_MEDIA);
        uriMatcher.addURI(AUTHORITY, "media_with_owner", MATCH_MEDIA_WITH_OWNER);
        uriMatcher.addURI(AUTHORITY, "images_for_note/#", MATCH_IMAGES_OF_NOTE);
        uriMatcher.addURI(AUTHORITY, "attachments_for_note/#", MATCH_ATTACHMENTS_OF_NOTE);
        uriMatcher.addURI(AUTHORITY, "media_for_note/#", MATCH_MEDIA_OF_NOTE);
        uriMatcher.addURI(AUTHORITY, "media_notes", MATCH_MEDIA_NOTES);
        uriMatcher.addURI(AUTHORITY, "tags", MATCH_TAGS);
        uriMatcher.addURI(AUTHORITY, "tags/#", MATCH_TAG_ID);
        uriMatcher.addURI(AUTHORITY, "tags_for_note/#", MATCH_NOTE_TAGS);
        uriMatcher.addURI(AUTHORITY, "tags_for_stream/#", MATCH_STREAM_TAGS);
        uriMatcher.addURI(AUTHORITY, "notes_tags", MATCH_NOTES_TAGS);
        uriMatcher.addURI(AUTHORITY, "streams", MATCH_STREAMS);
        uriMatcher.addURI(AUTHORITY, "streams_show_deleted", MATCH_STREAMS_DELETED);
        uriMatcher.addURI(AUTHORITY, "streams_silent", MATCH_STREAMS_SILENT);
        uriMatcher.addURI(AUTHORITY, "streams/#", MATCH_STREAM_ID);
        uriMatcher.addURI(AUTHORITY, "streams_silent/#", MATCH_STREAM_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "stream_api_id/*", MATCH_STREAM_NODE_ID);
        uriMatcher.addURI(AUTHORITY, "stream_api_id_silent/*", MATCH_STREAM_NODE_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "streams_for_note/#", MATCH_STREAMS_FOR_NOTE_ID);
        uriMatcher.addURI(AUTHORITY, "stream_positions", MATCH_STREAM_POSITIONS);
        uriMatcher.addURI(AUTHORITY, "notes_streams", MATCH_NOTES_STREAMS);
        // Two numeric segments: first the stream id, then the note id. For example,
        // notes_streams/5/42 names the link of note 42 in stream 5.
        uriMatcher.addURI(AUTHORITY, "notes_streams/#/#", MATCH_NOTE_STREAM);
        uriMatcher.addURI(AUTHORITY, "notes_streams_silent", MATCH_NOTES_STREAMS_SILENT);
        uriMatcher.addURI(AUTHORITY, "notes_streams_silent/#/#", MATCH_NOTE_STREAM_SILENT);
        uriMatcher.addURI(AUTHORITY, "notes_and_streams", MATCH_NOTES_AND_STREAMS);
        uriMatcher.addURI(AUTHORITY, "users", MATCH_USERS);
        uriMatcher.addURI(AUTHORITY, "users/#", MATCH_USER_ID);
        uriMatcher.addURI(AUTHORITY, "stream_contributors", MATCH_STREAM_CONTRIBUTORS);
        uriMatcher.addURI(AUTHORITY, "stream_contributors_joined", MATCH_STREAM_CONTRIBUTORS_JOINED);

        // Maps search suggestions to a path, with and without the search term
        uriMatcher.addURI(AUTHORITY, "search_suggest_query", MATCH_SUGGEST);
        // With a term, the path has two segments. query uses that count to tell this form from the
        // bare path above.
        uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", MATCH_SUGGEST);

        uriMatcher.addURI(AUTHORITY, "activities", MATCH_ACTIVITIES);
        uriMatcher.addURI(AUTHORITY, "activities_joined", MATCH_ACTIVITIES_JOINED);
        uriMatcher.addURI(AUTHORITY, "activities/#", MATCH_ACTIVITY_ID);
        uriMatcher.addURI(AUTHORITY, "checkitems", MATCH_CHECKITEMS);
        uriMatcher.addURI(AUTHORITY, "checkitems/#", MATCH_CHECKITEMS_ID);
        // The silent check item paths are spelled "checkitem_silent", not "checkitems_silent", so
        // callers must build them with that spelling.
        uriMatcher.addURI(AUTHORITY, "checkitem_silent", MATCH_CHECKITEMS_SILENT);
        uriMatcher.addURI(AUTHORITY, "checkitem_silent/#", MATCH_CHECKITEMS_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "checkitem_by_api_id/*", MATCH_CHECKITEMS_API_ID);
        uriMatcher.addURI(AUTHORITY, "checkitem_by_api_id_silent/*", MATCH_CHECKITEMS_API_ID_SILENT);
        uriMatcher.addURI(AUTHORITY, "checkitems_for_note/#", MATCH_CHECKITEMS_FOR_NOTE_ID);
        uriMatcher.addURI(AUTHORITY, "checkitems_swap_position", MATCH_CHECKITEMS_SWAP_POSITION);
    }

    // Projection maps
    private static HashMap noteColumnMap;
    /**
     * Media columns keyed by client name. The "with owner" variant below adds subqueries over
     * media_notes.
     */
    private static HashMap mediaColumnMap;
    private static HashMap mediaNoteColumnMap;
    private static HashMap tagColumnMap;
    private static HashMap notesTagsColumnMap;
    private static HashMap streamColumnMap;
    private static HashMap noteStreamColumnMap;
    private static HashMap noteStreamNotesColumnMap;
    private static HashMap noteStreamJoinedColumnMap;
    private static HashMap userColumnMap;
    private static HashMap streamUserColumnMap;
    private static HashMap streamContributorColumnMap;
    private static HashMap contributorUserColumnMap;
    private static HashMap noteWithMediaColumnMap;
    private static HashMap mediaWithOwnerColumnMap;
    private static HashMap noteTagColumnMap;
    /**
     * The remaining maps are final, but the maps above are reassigned only inside the static
     * initializer below.
     */
    private static final HashMap searchSuggestColumnMap;
    private static final HashMap activityColumnMap;
    private static final HashMap activityJoinedColumnMap;
    private static final HashMap checkItemColumnMap;

    // The column projection maps used to substitute different columns into the base SQL selection
    static {

        // Keys are the column names clients may request, and values are the SQL that
        // SQLiteQueryBuilder emits for them. A null projection selects every value in the chosen
        // map, including each counting subquery, which makes wide lists costlier.
        noteColumnMap = new HashMap();
        // Qualified with the table name so _id stays unambiguous when notes is joined with
        // media_notes, notes_streams or other tables.
        noteColumnMap.put("_id", "notes._id");
        noteColumnMap.put("nodeid", "nodeid");
        noteColumnMap.put("parent_id", "parent_id");
        noteColumnMap.put("parent_nodeid", "parent_nodeid");
        noteColumnMap.put("owner_id", "owner_id");
        noteColumnMap.put("owner", "owner");
        noteColumnMap.put("timestamp", "timestamp");
        noteColumnMap.put("server_modified_at", "server_modified_at");
        noteColumnMap.put("api_pending_op", "api_pending_op");
        noteColumnMap.put("created", "created");
        noteColumnMap.put("reminder", "reminder");
        noteColumnMap.put("note_mode", "note_mode");
        noteColumnMap.put("text", "text");
        noteColumnMap.put("latitude", "latitude");
        noteColumnMap.put("longitude", "longitude");
        noteColumnMap.put("altitude", "altitude");
        noteColumnMap.put("speed", "speed");
        noteColumnMap.put("bearing", "bearing");
        noteColumnMap.put("accuracy_position", "accuracy_position");
        noteColumnMap.put("accuracy_altitude", "accuracy_altitude");
        noteColumnMap.put("source", "source");
        noteColumnMap.put("source_url", "source_url");
        noteColumnMap.put("annotation_starred", "annotation_starred");
        noteColumnMap.put("annotations", "annotations");

        // count comments, photos, voice notes, files and check items for the note
        noteColumnMap.put("comment_count",
                "(SELECT COUNT(*) FROM notes commentcount WHERE commentcount.parent_id == notes._id AND commentcount.api_pending_op != 2) AS comment_count");
        // Joins each media row to its link so the note id and media_type are both available. Type
        // 1 links that are not pending deletion are counted as photos.
        noteColumnMap.put("photo_count",
                "(SELECT COUNT(*) FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) photocount WHERE photocount.note_id == notes._id AND photocount.media_type == 1 AND photocount.media_pending_op != 2) AS photo_count");
        // Voice media are found by a nonzero voice_hint on the media row, not by a media type
        // code.
        noteColumnMap.put("voice_count",
                "(SELECT COUNT(*) FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) voicecount WHERE voicecount.note_id == notes._id AND voicecount.voice_hint != 0 AND voicecount.media_pending_op != 2) AS voice_count");
        // Type 4 links are counted as files, with the same pending-deletion filter as photos.
        noteColumnMap.put("file_count",
                "(SELECT COUNT(*) FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) filecount WHERE filecount.note_id == notes._id AND filecount.media_type == 4 AND filecount.media_pending_op != 2) AS file_count");
        noteColumnMap.put("checkitem_count",
                "(SELECT COUNT(*) FROM checkitems checkitemcount WHERE checkitemcount.parent_id == notes._id AND checkitemcount.api_pending_op != 2) AS checkitem_count");
        // Same as checkitem_count, but only items with a nonzero checked flag. Together the two
        // columns give progress; for example, 2 of 5 done yields 2 and 5.
        noteColumnMap.put("completed_checkitem_count",
                "(SELECT COUNT(*) FROM checkitems compcheckitemcount WHERE compcheckitemcount.parent_id == notes._id AND compcheckitemcount.api_pending_op != 2 AND compcheckitemcount.checked != 0) AS completed_checkitem_count");

        // creation time of the oldest photo, voice note and file
        noteColumnMap.put("photo_created",
                "(SELECT media_created_at FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) photocreated WHERE photocreated.note_id == notes._id AND photocreated.media_type == 1 AND photocreated.media_pending_op != 2 ORDER BY photocreated.media_created_at ASC LIMIT 1) AS photo_created");
        noteColumnMap.put("voice_created",
                "(SELECT media_created_at FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) voicecreated WHERE voicecreated.note_id == notes._id AND voicecreated.voice_hint != 0 AND voicecreated.media_pending_op != 2 ORDER BY voicecreated.media_created_at ASC LIMIT 1) AS voice_created");
        noteColumnMap.put("file_created",
                "(SELECT media_created_at FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) filecreated WHERE filecreated.note_id == notes._id AND filecreated.media_type == 4 AND filecreated.media_pending_op != 2 ORDER BY filecreated.media_created_at ASC LIMIT 1) AS file_created");
        // Unlike the columns above, this one has no type or pending filter. It returns the mime
        // type of the oldest media of any kind linked to the note.
        noteColumnMap.put("file_mime",
                "(SELECT media_mime_type FROM (media INNER JOIN media_notes ON media_notes.media_id == media._id) filemime WHERE filemime.note_id == notes._id ORDER BY filemime.media_created_at ASC LIMIT 1) AS file_mime");

        // preview text column
        noteColumnMap.put("preview_text", "substr(notes.text, 0, 512) AS preview_text");

        // special "new unread count" that tells us if something is new yet unread
        noteColumnMap.put("is_new",
                "(SELECT COUNT(*) FROM activities WHERE activities.action == \"added\" AND activities.read == 0 AND ((notes.parent_id == -1 AND activities.note_id == notes._id) OR (notes.parent_id != -1 AND activities.comment_id == notes._id))) AS is_new");

        // Pass-through columns that keep their stored names. fillNoteDefaults resets several of
        // them to blanks on every insert.
        noteColumnMap.put("sharekey", "sharekey");
        noteColumnMap.put("shareURL", "shareURL");
        noteColumnMap.put("publicURL", "publicURL");
        noteColumnMap.put("photo", "photo");
        noteColumnMap.put("photo_src", "photo_src");
        noteColumnMap.put("photo_revision", "photo_revision");
        noteColumnMap.put("display_order", "display_order");
        noteColumnMap.put("depth", "depth");
        noteColumnMap.put("short_text", "short_text");
        noteColumnMap.put("hashcodes", "hashcodes");
        noteColumnMap.put("child_count", "child_count");
        noteColumnMap.put("labels", "labels");

        // media._id is qualified because the owner queries join media with media_notes.
        mediaColumnMap = new HashMap();
        mediaColumnMap.put("_id", "media._id");
        mediaColumnMap.put("media_api_id", "media_api_id");
        mediaColumnMap.put("media_parent_api_id", "media_parent_api_id");
        mediaColumnMap.put("media_created_at", "media_created_at");
        mediaColumnMap.put("media_mime_type", "media_mime_type");
        mediaColumnMap.put("media_pending_op", "media_pending_op");
        mediaColumnMap.put("media_api_src", "media_api_src");
        mediaColumnMap.put("image_thumb", "image_thumb");
        mediaColumnMap.put("image_medium", "image_medium");
        mediaColumnMap.put("image_large", "image_large");
        mediaColumnMap.put("media_original", "media_original");
        mediaColumnMap.put("filename", "filename");
        mediaColumnMap.put("voice_hint", "voice_hint");
        mediaColumnMap.put("media_server_modified_at", "media_server_modified_at");
        mediaColumnMap.put("media_size", "media_size");

        // Unqualified names, used only when media_notes is queried on its own.
        mediaNoteColumnMap = new HashMap();
        mediaNoteColumnMap.put("media_id", "media_id");
        mediaNoteColumnMap.put("note_id", "note_id");
        mediaNoteColumnMap.put("media_type", "media_type");

        // Both columns are qualified because tag queries join tags with notes_tags and notes.
        tagColumnMap = new HashMap();
        tagColumnMap.put("_id", "tags._id");
        tagColumnMap.put("tag", "tags.tag");

        // Keys of the notes_tags link table, qualified with its name.
        notesTagsColumnMap = new HashMap();
        notesTagsColumnMap.put("note_id", "notes_tags.note_id");
        notesTagsColumnMap.put("tag_id", "notes_tags.tag_id");

        // Every stream column is qualified because streams is joined with users or notes_streams
        // in most stream queries.
        streamColumnMap = new HashMap();
        streamColumnMap.put("_id", "streams._id");
        streamColumnMap.put("stream_api_id", "streams.stream_api_id");
        streamColumnMap.put("stream_pending_op", "streams.stream_pending_op");
        streamColumnMap.put("stream_name", "streams.stream_name");
        streamColumnMap.put("stream_description", "streams.stream_description");
        streamColumnMap.put("stream_created_by", "streams.stream_created_by");
        streamColumnMap.put("stream_created_at", "streams.stream_created_at");
        streamColumnMap.put("stream_modified_at", "streams.stream_modified_at");
        streamColumnMap.put("stream_server_modified_at", "streams.stream_server_modified_at");
        streamColumnMap.put("stream_is_user", "streams.stream_is_user");
        streamColumnMap.put("stream_annotations", "streams.stream_annotations");
        streamColumnMap.put("stream_color_code", "streams.stream_color_code");
        streamColumnMap.put("stream_position", "streams.stream_position");
        // Counts every link to the stream, including links marked 2 for pending deletion.
        streamColumnMap.put("stream_object_count",
                "(SELECT COUNT(*) FROM notes_streams object WHERE object.stream_id == streams._id) AS stream_object_count");
        // An aggregate with no GROUP BY. Requesting this column collapses the result into one row
        // that holds the number of matching streams.
        streamColumnMap.put("stream_count", "COUNT(*) AS stream_count");

        noteStreamColumnMap = new HashMap();
        noteStreamColumnMap.put("stream_id", "notes_streams.stream_id");
        noteStreamColumnMap.put("note_id", "notes_streams.note_id");
        noteStreamColumnMap.put("notes_streams_pending_op", "notes_streams.notes_streams_pending_op");

        // Taken after noteColumnMap is complete, so the notes-for-stream query can select any note
        // column plus the link columns. Later puts into noteColumnMap would not show up in this
        // copy.
        noteStreamNotesColumnMap = new HashMap(noteColumnMap);
        noteStreamNotesColumnMap.put("stream_id", "notes_streams.stream_id");
        noteStreamNotesColumnMap.put("note_id", "notes_streams.note_id");
        noteStreamNotesColumnMap.put("notes_streams_pending_op", "notes_streams.notes_streams_pending_op");

        // Covers a three-way join. nodeid and server_modified_at come from the note, while _id,
        // stream_api_id and stream_name come from the stream.
        noteStreamJoinedColumnMap = new HashMap();
        noteStreamJoinedColumnMap.put("stream_id", "notes_streams.stream_id");
        noteStreamJoinedColumnMap.put("note_id", "notes_streams.note_id");
        noteStreamJoinedColumnMap.put("notes_streams_pending_op", "notes_streams.notes_streams_pending_op");
        noteStreamJoinedColumnMap.put("nodeid", "notes.nodeid");
        noteStreamJoinedColumnMap.put("server_modified_at", "notes.server_modified_at");
        noteStreamJoinedColumnMap.put("_id", "streams._id");
        noteStreamJoinedColumnMap.put("stream_api_id", "streams.stream_api_id");
        noteStreamJoinedColumnMap.put("stream_name", "streams.stream_name");

        userColumnMap = new HashMap();
        userColumnMap.put("_id", "users._id");
        userColumnMap.put("user_id", "user_id");
        userColumnMap.put("user_name", "user_name");
        // SQLite yields 1 for every user except _id 1 and 0 for _id 1. The wipe and the bulk user
        // delete also keep _id 1.
        userColumnMap.put("user_isnt_me", "users._id != 1 AS user_isnt_me");

        // Copied at this point, so the stream_contributor_count column added to streamColumnMap
        // further down has to be put into this map separately.
        streamUserColumnMap = new HashMap(streamColumnMap);
        streamUserColumnMap.put("user_id", "users.user_id");
        streamUserColumnMap.put("user_name", "users.user_name");

        streamContributorColumnMap = new HashMap();
        streamContributorColumnMap.put("contributors_stream_id", "stream_contributors.contributors_stream_id");
        streamContributorColumnMap.put("contributors_user_id", "stream_contributors.contributors_user_id");

        // Extends the contributor link columns with the user's columns for the contributors-joined
        // query.
        contributorUserColumnMap = new HashMap(streamContributorColumnMap);
        contributorUserColumnMap.put("_id", "users._id");
        contributorUserColumnMap.put("user_id", "users.user_id");
        contributorUserColumnMap.put("user_name", "users.user_name");
        contributorUserColumnMap.put("user_isnt_me", "users._id != 1 AS user_isnt_me");

        // Map for the note list URIs. It adds the first photo thumbnail, voice and attachment
        // paths and a summary of the note's streams, all as correlated subqueries.
        noteWithMediaColumnMap = new HashMap(noteColumnMap);
        // Among the note's photo links that are not pending deletion, returns the thumbnail path
        // of the oldest media.
        noteWithMediaColumnMap.put("photo_thumb",
                "(SELECT media.image_thumb FROM media INNER JOIN media_notes ON media_notes.note_id == notes._id WHERE media._id == media_notes.media_id AND media_type == 1 AND media_pending_op != 2 ORDER BY media.media_created_at ASC LIMIT 1) AS photo_thumb");
        // There is no ORDER BY here, so when a note has several voice media SQLite picks which
        // path is returned.
        noteWithMediaColumnMap.put("voice",
                "(SELECT media.media_original FROM media INNER JOIN media_notes ON media_notes.note_id == notes._id WHERE media._id == media_notes.media_id AND voice_hint != 0 AND media_pending_op != 2 LIMIT 1) AS voice");
        // An attachment is media that is neither voice (voice_hint 0) nor linked with type 1, the
        // type counted as photos.
        noteWithMediaColumnMap.put("attachment",
                "(SELECT media.media_original FROM media INNER JOIN media_notes ON media_notes.note_id == notes._id WHERE media._id == media_notes.media_id AND voice_hint == 0 AND media_type != 1 AND media_pending_op != 2 LIMIT 1) AS attachment");
        // Per-note count of streams that are not pending deletion. It shares its name with the
        // aggregate stream_count of streamColumnMap but means something else.
        noteWithMediaColumnMap.put("stream_count",
                "(SELECT COUNT(*) FROM streams INNER JOIN notes_streams ON streams._id == notes_streams.stream_id WHERE notes_streams.note_id == notes._id AND streams.stream_pending_op != 2) AS stream_count");
        // With no ORDER BY, this returns some stream of the note. Combined with stream_count, a
        // list can show a single stream's name when the count is 1.
        noteWithMediaColumnMap.put("one_stream_id",
                "(SELECT streams._id FROM streams INNER JOIN notes_streams ON streams._id == notes_streams.stream_id WHERE notes_streams.note_id == notes._id AND streams.stream_pending_op != 2 LIMIT 1) AS one_stream_id");
        noteWithMediaColumnMap.put("one_stream_name",
                "(SELECT streams.stream_name FROM streams INNER JOIN notes_streams ON streams._id == notes_streams.stream_id WHERE notes_streams.note_id == notes._id AND streams.stream_pending_op != 2 LIMIT 1) AS one_stream_name");

        // Owner and type come from the first matching media_notes row, which lets the note media
        // URIs filter on media_owner_id and media_type_synth.
        mediaWithOwnerColumnMap = new HashMap(mediaColumnMap);
        mediaWithOwnerColumnMap.put("media_owner_id",
                "(SELECT media_notes.note_id FROM media_notes WHERE media._id == media_notes.media_id) AS media_owner_id");
        mediaWithOwnerColumnMap.put("media_type_synth",
                "(SELECT media_notes.media_type FROM media_notes WHERE media._id == media_notes.media_id) AS media_type_synth");

        // special "new unread count" that tells us if something is new yet unread
        mediaWithOwnerColumnMap.put("is_new",
                "(SELECT COUNT(*) FROM activities WHERE media._id == activities.media_id AND activities.read == 0) AS is_new");

        // Used by the tag queries that join tags, notes_tags and notes. Note text, starred flag
        // and owner come from the joined note.
        noteTagColumnMap = new HashMap(tagColumnMap);
        noteTagColumnMap.put("note_id", "notes_tags.note_id");
        noteTagColumnMap.put("tag_id", "notes_tags.tag_id");
        noteTagColumnMap.put("text", "notes.text");
        noteTagColumnMap.put("annotation_starred", "notes.annotation_starred");
        noteTagColumnMap.put("owner_id", "notes.owner_id");

        // Contributors for stream column
        streamColumnMap.put("stream_contributor_count",
                "(SELECT COUNT(*) FROM stream_contributors WHERE stream_contributors.contributors_stream_id == streams._id) AS stream_contributor_count");
        streamUserColumnMap.put("stream_contributor_count",
                "(SELECT COUNT(*) FROM stream_contributors WHERE stream_contributors.contributors_stream_id == streams._id) AS stream_contributor_count");

        // Search suggestion columns
        searchSuggestColumnMap = new HashMap();
        // These names are Android's search suggestion columns. The note id is repeated as shortcut
        // id and intent data id so a chosen suggestion can open the note.
        searchSuggestColumnMap.put("_id", "notes._id AS _id");
        searchSuggestColumnMap.put("suggest_text_1", "text AS suggest_text_1");
        searchSuggestColumnMap.put("suggest_shortcut_id", "notes._id AS suggest_shortcut_id");
        searchSuggestColumnMap.put("suggest_intent_data_id", "notes._id AS suggest_intent_data_id");

        // Every column is qualified because the joined variant adds notes, streams and users,
        // which have overlapping names.
        activityColumnMap = new HashMap();
        activityColumnMap.put("_id", "activities._id");
        activityColumnMap.put("api_id", "activities.api_id");
        activityColumnMap.put("type", "activities.type");
        activityColumnMap.put("activity_at", "activities.activity_at");
        activityColumnMap.put("action", "activities.action");
        activityColumnMap.put("gifted_streams", "activities.gifted_streams");
        activityColumnMap.put("read", "activities.read");
        activityColumnMap.put("stream_id", "activities.stream_id");
        activityColumnMap.put("note_id", "activities.note_id");
        activityColumnMap.put("comment_id", "activities.comment_id");
        activityColumnMap.put("media_id", "activities.media_id");
        activityColumnMap.put("checkitem_id", "activities.checkitem_id");
        activityColumnMap.put("pending_sync", "activities.pending_sync");

        // stream_owner is the user name of the stream's creator, reached through
        // streams.stream_created_by. With the left joins, these three columns are NULL when the
        // activity has no note or stream.
        activityJoinedColumnMap = new HashMap(activityColumnMap);
        activityJoinedColumnMap.put("note_owner", "notes.owner");
        activityJoinedColumnMap.put("stream_owner", "users.user_name");
        activityJoinedColumnMap.put("stream_name", "streams.stream_name");

        // Check item columns, all qualified with the checkitems table.
        checkItemColumnMap = new HashMap();
        checkItemColumnMap.put("_id", "checkitems._id");
        checkItemColumnMap.put("api_id", "checkitems.api_id");
        checkItemColumnMap.put("parent_id", "checkitems.parent_id");
        checkItemColumnMap.put("created", "checkitems.created");
        checkItemColumnMap.put("modified", "checkitems.modified");
        checkItemColumnMap.put("server_modified_at", "checkitems.server_modified_at");
        checkItemColumnMap.put("text", "checkitems.text");
        checkItemColumnMap.put("checked", "checkitems.checked");
        checkItemColumnMap.put("owner_id", "checkitems.owner_id");
        checkItemColumnMap.put("owner", "checkitems.owner");
        checkItemColumnMap.put("checked_by_id", "checkitems.checked_by_id");
        checkItemColumnMap.put("checked_by", "checkitems.checked_by");
        checkItemColumnMap.put("annotations", "checkitems.annotations");
        checkItemColumnMap.put("api_pending_op", "checkitems.api_pending_op");
        checkItemColumnMap.put("pending_sync", "checkitems.pending_sync");
        checkItemColumnMap.put("position", "checkitems.position");
        // Counts unread activities that point to this check item.
        checkItemColumnMap.put("is_new",
                "(SELECT COUNT(*) FROM activities WHERE checkitems._id == activities.checkitem_id AND activities.read == 0) AS is_new");
    }

    // Database helper
    private NotesDatabaseHelper dbHelper;

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {

        // Creates a new helper object. The database itself isn't opened until
        // something tries to access it.
        dbHelper = new NotesDatabaseHelper(
                getContext(),
                "note_pad.db",
                null, // no cursor factory
                28
        );

        // The log tag is the app name resource, so logInfo works only after onCreate has run.
        logTag = getContext().getString(R.string.app_name);

        // Returning true reports a successful start. The database itself opens lazily on the first
        // getWritableDatabase call.
        return true;
    }

    /**
     * Only the plain notes list and single note URIs have MIME types. Every other URI, including
     * the silent and stream URIs, throws IllegalArgumentException here.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_NOTES:
                return "vnd.android.cursor.dir/vnd.obnonor.note";
            case MATCH_NOTE_ID:
                return "vnd.android.cursor.item/vnd.obnonor.note";
            default:
                throw new IllegalArgumentException("Cannot map type to URI: " + uri);
        }
    }

    /**
     * Queries the database and returns a cursor containing the results.
     *
     * @return A cursor containing the results of the query, or null if the query failed.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Constructs a new query builder
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The first call opens or creates the database through the helper. The same instance
        // serves the raw queries below.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sortOrderUsed;

        // Taken from the URI query string; for example, ".../notes?limit=20" passes "20" as the
        // SQL LIMIT. Without the parameter the value is null and no limit applies.
        String limitUsed = uri.getQueryParameter("limit");

        switch (uriMatcher.match(uri)) {

        // Top-level notes only (parent_id -1), with rows pending deletion left out.
        case MATCH_ALL_NOTES:
            qb.setTables("notes");
            qb.setProjectionMap(noteWithMediaColumnMap);
            qb.appendWhere("notes.parent_id == -1 AND notes.api_pending_op != 2");
            if (sortOrder == null) {
                // The stored preference string, or "notes.timestamp DESC" when unset, goes through
                // NotesContract.getSortOrder. A sort order passed by the caller always wins.
                sortOrder = NotesContract.getSortOrder(
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .getString(NotePreferencesController.KEY_SORT_ORDER, "notes.timestamp DESC"));
            }
            break;

        // Unlike the all-notes URI, there is no parent filter, so comments are returned along with
        // top-level notes.
        case MATCH_NOTES:
            qb.setTables("notes");
            qb.setProjectionMap(noteWithMediaColumnMap);
            qb.appendWhere("api_pending_op != 2");
            if (sortOrder == null) {
                sortOrder = NotesContract.getSortOrder(
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .getString(NotePreferencesController.KEY_SORT_ORDER, "notes.timestamp DESC"));
            }
            break;

        // No pending filter, so rows marked 2 for deletion are included here.
        case MATCH_NOTES_DELETED:
            qb.setTables("notes");
            qb.setProjectionMap(noteColumnMap);
            break;

        // Neither the single-note nor the node-id lookup filters pending deletions, so a note
        // marked for deletion can still be read by id.
        case MATCH_NOTE_ID:
            qb.setTables("notes");
            qb.setProjectionMap(noteColumnMap);
            qb.appendWhere("notes._id == " + uri.getLastPathSegment());
            break;

        case MATCH_NOTE_NODEID:
            qb.setTables("notes");
            qb.setProjectionMap(noteColumnMap);
            // the incoming nodeId is the last element of the path
            qb.appendWhere("nodeid == " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
            break;

        // The WHERE clause names the photo_thumb alias, which SQLite resolves from the result
        // columns. The caller's projection must therefore include photo_thumb.
        case MATCH_NOTES_WITH_PHOTOS:
            qb.setTables("notes LEFT OUTER JOIN media_notes ON media_notes.note_id == notes._id");
            qb.setProjectionMap(noteWithMediaColumnMap);
            qb.appendWhere("photo_thumb NOT NULL AND api_pending_op != 2");
            break;

        // all comments of a note
        case MATCH_COMMENTS:
            qb.setTables("notes");
            qb.setProjectionMap(noteColumnMap);
            // The parentheses keep the parent filter together when SQLiteQueryBuilder combines
            // this clause with the caller's selection.
            qb.appendWhere("(parent_id == " + uri.getLastPathSegment() + ") AND api_pending_op != 2");
            // Comments are always in order of creation
            sortOrder = "created ASC";
            break;

        case MATCH_NOTES_FOR_STREAM_ID:
            qb.setTables("notes INNER JOIN notes_streams ON notes_streams.note_id == notes._id");
            qb.setProjectionMap(noteStreamNotesColumnMap);
            // Only top-level notes still in the stream: the note row and the link must both be
            // free of pending deletion.
            qb.appendWhere("notes_streams.stream_id == " + uri.getLastPathSegment()
                    + " AND notes.parent_id == -1 AND notes.api_pending_op != 2 AND notes_streams.notes_streams_pending_op != 2");
            if (sortOrder == null) {
                sortOrder = NotesContract.getSortOrder(
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .getString(NotePreferencesController.KEY_SORT_ORDER, "notes.timestamp DESC"));
            }
            break;

        // search suggestions; without a search term there is nothing to return
        case MATCH_SUGGEST:
            // "search_suggest_query/cat" has two segments and "search_suggest_query" only one.
            // Without a term, the method returns null before any query runs.
            if (uri.getPathSegments().size() > 1) {
                String searchTerm = uri.getLastPathSegment();
                qb.setTables("notes");
                qb.setProjectionMap(searchSuggestColumnMap);
                qb.appendWhere("text LIKE ");
                // The term is wrapped in % wildcards and quoted as a SQL literal, so "cat" becomes
                // '%cat%' and also matches "concatenate". A % or _ typed by the user still acts as
                // a wildcard.
                qb.appendWhereEscapeString("%" + searchTerm + "%");
                qb.appendWhere(" AND api_pending_op != 2");
                break;
            }
            return null;

        // number of contributors of all streams that contain the note
        case MATCH_CONTRIBUTORS: {
            Cursor contribCursor = null;
            try {
                // Counts contributor rows across every stream the note belongs to, so a user who
                // contributes to two of those streams is counted twice. Link rows pending deletion
                // are not excluded.
                contribCursor = db.rawQuery(
                        "SELECT COUNT(stream_contributors.contributors_user_id) FROM notes_streams INNER JOIN stream_contributors ON notes_streams.stream_id == stream_contributors.contributors_stream_id WHERE notes_streams.note_id == "
                                + uri.getLastPathSegment(), null);
                // Watching the request URI lets loaders refresh when a stream link change notifies
                // CONTRIBUTORS_FOR_NOTE_URI with this note id.
                contribCursor.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (Exception e) {
                Log.e(getContext().getString(R.string.app_name),
                        "content provider caught an exception", e);
            }
            // Null when the raw query failed; the exception has already been logged.
            return contribCursor;
        }

        case MATCH_MEDIA:
            qb.setTables("media");
            qb.setProjectionMap(mediaColumnMap);
            break;

        case MATCH_MEDIA_ID:
            qb.setTables("media");
            qb.setProjectionMap(mediaColumnMap);
            qb.appendWhere("media._id == " + uri.getLastPathSegment());
            break;

        case MATCH_MEDIA_NODE_ID:
            qb.setTables("media");
            qb.setProjectionMap(mediaColumnMap);
            qb.appendWhere("media.media_api_id == " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
            break;

        // the note that a media item belongs to
        case MATCH_PARENT_NOTE_ID_OF_MEDIA: {
            // Looks up the media's link row. Only the first row is used if there are several.
            Cursor cursor = db.query(
                    "media_notes",
                    mediaNoteProjection,
                    "media_id == ?",
                    new String[] { uri.getLastPathSegment() },
                    null,
                    null,
                    null
            );

            // -1 stands for "no link found", whether the cursor was null or empty.
            int parentNoteId;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    parentNoteId = cursor.getInt(cursor.getColumnIndex("note_id"));
                } else {
                    parentNoteId = -1;
                }
                cursor.close();
            } else {
                parentNoteId = -1;
            }

            // our id is invalid
            if (parentNoteId == -1) {
                // Media without a link has no parent note, so callers get null instead of an empty
                // cursor.
                return null;
            }

            // The second query uses the numeric note id read above, so the path segment never
            // reaches this SQL.
            qb.setTables("notes");
            qb.setProjectionMap(noteColumnMap);
            qb.appendWhere("notes._id == " + parentNoteId);
            break;
        }

        case MATCH_MEDIA_NOTES:
            qb.setTables("media_notes");
            qb.setProjectionMap(mediaNoteColumnMap);
            break;

        // Only media that is linked to a note and not pending deletion. The owner columns come
        // from mediaWithOwnerColumnMap.
        case MATCH_MEDIA_WITH_OWNER:
            qb.setTables("media INNER JOIN media_notes ON media_notes.media_id == media._id");
            qb.setProjectionMap(mediaWithOwnerColumnMap);
            qb.appendWhere("media_pending_op != 2");
            break;

        case MATCH_IMAGES_OF_NOTE:
            qb.setTables("media INNER JOIN media_notes ON media_notes.media_id == media._id");
            qb.setProjectionMap(mediaWithOwnerColumnMap);
            // media_owner_id and media_type_synth are result aliases from the projection map. The
            // caller's projection must include them for SQLite to resolve this WHERE clause.
            qb.appendWhere("media_owner_id == " + uri.getLastPathSegment()
                    + " AND media_type_synth == 1 AND media_pending_op != 2");
            break;

        case MATCH_VOICE_OF_NOTE:
            qb.setTables("media INNER JOIN media_notes ON media_notes.media_id == media._id");
            qb.setProjectionMap(mediaWithOwnerColumnMap);
            // Voice media are chosen by voice_hint on the media row, just as in the voice_count
            // column.
            qb.appendWhere("media_owner_id == " + uri.getLastPathSegment()
                    + " AND voice_hint != 0 AND media_pending_op != 2");
            break;

        case MATCH_ATTACHMENTS_OF_NOTE:
            qb.setTables("media INNER JOIN media_notes ON media_notes.media_id == media._id");
            qb.setProjectionMap(mediaWithOwnerColumnMap);
            // Attachments here are linked media that are neither voice nor type 1, excluding rows
            // pending deletion.
            qb.appendWhere("media_owner_id == " + uri.getLastPathSegment()
                    + " AND voice_hint == 0 AND media_type_synth != 1 AND media_pending_op != 2");
            break;

        case MATCH_MEDIA_OF_NOTE:
            qb.setTables("media INNER JOIN media_notes ON media_notes.media_id == media._id");
            qb.setProjectionMap(mediaWithOwnerColumnMap);
            // No type or pending filter, so this returns every media row linked to the note,
            // including those marked for deletion.
            qb.appendWhere("media_owner_id == " + uri.getLastPathSegment());
            break;

        // media other than office documents
        case MATCH_FREE_MEDIA:
            qb.setTables("media");
            qb.setProjectionMap(mediaColumnMap);
            // A row whose mime type is NULL gives NULL for NOT IN, so it is excluded here as well
            // as from the office list below.
            qb.appendWhere("media_mime_type NOT IN ('application/pdf', 'application/msword', 'application/vnd.ms-word', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document', 'application/msexcel', 'application/vnd.ms-excel', 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet', 'application/mspowerpoint', 'application/vnd.ms-powerpoint', 'application/vnd.openxmlformats-officedocument.presentationml.presentation')");
            break;

        // office documents only
        case MATCH_PRO_MEDIA:
            qb.setTables("media");
            qb.setProjectionMap(mediaColumnMap);
            // The exact complement of the list above, apart from rows with a NULL mime type, which
            // appear in neither.
            qb.appendWhere("media_mime_type IN ('application/pdf', 'application/msword', 'application/vnd.ms-word', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document', 'application/msexcel', 'application/vnd.ms-excel', 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet', 'application/mspowerpoint', 'application/vnd.ms-powerpoint', 'application/vnd.openxmlformats-officedocument.presentationml.presentation')");
            break;

        case MATCH_TAGS:
            // The inner joins return only tags linked to at least one note, so an unlinked tag
            // never appears. DISTINCT merges rows only when every selected column matches;
            // selecting note_id gives one row per link.
            qb.setTables("tags INNER JOIN notes_tags ON notes_tags.tag_id == tags._id INNER JOIN notes ON notes_tags.note_id == notes._id");
            qb.setProjectionMap(noteTagColumnMap);
            // set distinct to true so that we don't get multiple tags
            qb.setDistinct(true);
            break;

        case MATCH_NOTE_TAGS:
            qb.setTables("tags INNER JOIN notes_tags ON notes_tags.tag_id == tags._id INNER JOIN notes ON notes_tags.note_id == notes._id");
            qb.setProjectionMap(noteTagColumnMap);
            // Tags linked directly to the note in the path.
            qb.appendWhere("notes_tags.note_id == " + uri.getLastPathSegment());
            qb.setDistinct(true);
            break;

        // tags of all notes and comments in a stream
        case MATCH_STREAM_TAGS:
            qb.setTables("tags INNER JOIN notes_tags ON notes_tags.tag_id == tags._id INNER JOIN notes ON notes_tags.note_id == notes._id");
            qb.setProjectionMap(noteTagColumnMap);
            // Covers tags on notes in the stream and on comments of those notes, found through
            // their parent_id. Neither the stream links nor the notes are checked for pending
            // deletion.
            qb.appendWhere("notes_tags.note_id IN (SELECT note_id FROM notes_streams WHERE stream_id == "
                    + uri.getLastPathSegment() + ")"
                    + " OR notes.parent_id IN (SELECT note_id FROM notes_streams WHERE stream_id == "
                    + uri.getLastPathSegment() + ")");
            qb.setDistinct(true);
            break;

        // The inner join with users leaves out streams whose creator has no users row. Streams
        // pending deletion are filtered out.
        case MATCH_STREAMS:
            qb.setTables("streams INNER JOIN users ON streams.stream_created_by == users._id");
            qb.setProjectionMap(streamUserColumnMap);
            qb.appendWhere("streams.stream_pending_op != 2");
            break;

        // Same join as the plain list but without the pending filter.
        case MATCH_STREAMS_DELETED:
            qb.setTables("streams INNER JOIN users ON streams.stream_created_by == users._id");
            qb.setProjectionMap(streamUserColumnMap);
            break;

        // No pending filter, so a stream marked for deletion can still be read by its id.
        case MATCH_STREAM_ID:
            qb.setTables("streams INNER JOIN users ON streams.stream_created_by == users._id");
            qb.setProjectionMap(streamUserColumnMap);
            qb.appendWhere("streams._id == " + uri.getLastPathSegment());
            break;

        // all streams, flagged with whether they contain the note
        case MATCH_STREAMS_FOR_NOTE_ID: {
            // Lists every stream that is not pending deletion. stream_for_note is the number of
            // links from the note in the path to each stream, which is 0 when the note is not in
            // that stream.
            qb.setTables("streams");

            // we have to create this special case projection map here
            HashMap projMap = new HashMap(streamColumnMap);
            projMap.put("stream_for_note",
                    "(SELECT COUNT(*) FROM notes_streams WHERE notes_streams.note_id == "
                            + uri.getLastPathSegment()
                            + " AND notes_streams.stream_id == streams._id) AS stream_for_note");
            qb.setProjectionMap(projMap);

            qb.appendWhere("stream_pending_op != 2");

            // Default order: the user-set position first, then the stream_is_user flag, then
            // creation time.
            if (sortOrder == null) {
                sortOrder = "streams.stream_position ASC, streams.stream_is_user ASC, streams.stream_created_at ASC";
            }
            break;
        }

        // Raw link rows, including those pending deletion.
        case MATCH_NOTES_STREAMS:
            qb.setTables("notes_streams");
            qb.setProjectionMap(noteStreamColumnMap);
            break;

        // Links joined to their stream and note. Links to missing streams or notes drop out of the
        // inner joins.
        case MATCH_NOTES_AND_STREAMS:
            qb.setTables("notes_streams INNER JOIN streams ON notes_streams.stream_id == streams._id INNER JOIN notes ON notes_streams.note_id == notes._id");
            qb.setProjectionMap(noteStreamJoinedColumnMap);
            break;

        // Stream lookup by server id without the users join. Projections must therefore avoid
        // user_id and user_name.
        case MATCH_STREAM_NODE_ID:
            qb.setTables("streams");
            qb.setProjectionMap(streamColumnMap);
            qb.appendWhere("stream_api_id == " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
            break;

        // All users, including the local user with _id 1.
        case MATCH_USERS:
            qb.setTables("users");
            qb.setProjectionMap(userColumnMap);
            break;

        case MATCH_USER_ID:
            qb.setTables("users");
            qb.setProjectionMap(userColumnMap);
            qb.appendWhere("users._id == " + uri.getLastPathSegment());
            break;

        case MATCH_STREAM_CONTRIBUTORS:
            qb.setTables("stream_contributors");
            qb.setProjectionMap(streamContributorColumnMap);
            break;

        // Contributors whose user row exists, with the user's name and the user_isnt_me flag.
        case MATCH_STREAM_CONTRIBUTORS_JOINED:
            qb.setTables("stream_contributors INNER JOIN users ON stream_contributors.contributors_user_id == users._id");
            qb.setProjectionMap(contributorUserColumnMap);
            break;

        case MATCH_ACTIVITIES:
            qb.setTables("activities");
            qb.setProjectionMap(activityColumnMap);
            break;

        case MATCH_ACTIVITIES_JOINED:
            // Left joins keep every activity, even one without a note or stream. The note owner,
            // stream owner and stream name columns are NULL in that case.
            qb.setTables("activities LEFT OUTER JOIN notes ON notes._id == activities.note_id LEFT OUTER JOIN streams ON streams._id == activities.stream_id LEFT OUTER JOIN users ON users._id == streams.stream_created_by");
            qb.setProjectionMap(activityJoinedColumnMap);
            break;

        case MATCH_ACTIVITY_ID:
            qb.setTables("activities");
            qb.setProjectionMap(activityColumnMap);
            qb.appendWhere("activities._id == " + uri.getLastPathSegment());
            break;

        case MATCH_CHECKITEMS:
            qb.setTables("checkitems");
            qb.setProjectionMap(checkItemColumnMap);
            break;

        case MATCH_CHECKITEMS_ID:
            qb.setTables("checkitems");
            qb.setProjectionMap(checkItemColumnMap);
            qb.appendWhere("checkitems._id == " + uri.getLastPathSegment());
            break;

        case MATCH_CHECKITEMS_API_ID:
            qb.setTables("checkitems");
            qb.setProjectionMap(checkItemColumnMap);
            qb.appendWhere("checkitems.api_id == " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
            break;

        case MATCH_CHECKITEMS_FOR_NOTE_ID:
            qb.setTables("checkitems");
            qb.setProjectionMap(checkItemColumnMap);
            // parseId reads the numeric last segment; the "#" pattern guarantees it is a number.
            // Check items pending deletion are filtered out.
            qb.appendWhere("checkitems.parent_id == " + ContentUris.parseId(uri)
                    + " AND checkitems.api_pending_op != 2");
            break;

        default:
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unhandled query URI: " + uri);
        }

        sortOrderUsed = sortOrder;

        Cursor c = null;

        try {
            // The builder emits SELECT with the mapped projection from the set tables. The
            // appended clause and the caller's selection are joined with AND, each in parentheses,
            // followed by ORDER BY and LIMIT.
            c = qb.query(
                    db, // the database to query
                    projection, // the columns to return from the query
                    selection, // the columns for the where clause
                    selectionArgs, // the values for the where clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    sortOrderUsed, // sort order
                    limitUsed // limit
            );

            // Tells the Cursor what URI to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Any failure, including a projection column the map rejects, is logged and ends with
            // null instead of an exception reaching the caller.
            Log.e(getContext().getString(R.string.app_name),
                    "content provider caught an exception", e);
        }

        return c;
    }

    /**
     * This is called when a client calls {@link android.content.ContentResolver#insert(Uri,
     * ContentValues)}.
     *
     * @return The URI of the inserted row.
     * @throws SQLException if the insertion fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // ret is assigned in every case that does not throw, so the single return at the end
        // always has a URI.
        Uri ret;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        long new_id;

        ContentValues mValues;
        if (values != null) {
            // The method works on a copy, so the defaults and pending marks put below never change
            // the caller's ContentValues. A null argument becomes an empty set.
            mValues = new ContentValues(values);
        } else {
            mValues = new ContentValues();
        }

        // silent inserts come from sync and are not marked as pending for upload
        int silent = 0;

        Uri res;
        ContentValues cv;

        switch (uriMatcher.match(uri)) {

            // Sync inserts skip the pending-op mark and then fall into the client case.
            case MATCH_NOTES_SILENT:
                silent = 1;

            case MATCH_NOTES: {

                // read reminder date
                long reminderDate;
                // The reminder is read before fillNoteDefaults, which writes 0 when it is absent,
                // so -1 here still means "no reminder given".
                if (mValues.containsKey("reminder")) {
                    reminderDate = mValues.getAsLong("reminder");
                } else {
                    reminderDate = -1;
                }

                // initiate all the default values for a missing column
                cv = fillNoteDefaults(mValues);

                // Client-created notes get pending-op 1 so the next sync uploads them. Silent
                // inserts keep whatever the caller passed.
                if (silent != 1) {
                    // these were created from client
                    cv.put("api_pending_op", 1);
                }

                res = null;
                try {
                    // The note row and its tag links commit together. If tag extraction throws,
                    // the note is rolled back too.
                    db.beginTransaction();

                    // "text" is the null-column hack that lets an otherwise empty row be inserted;
                    // fillNoteDefaults always supplies text anyway.
                    new_id = db.insert("notes", "text", cv);

                    if (new_id > -1) {
                        res = ContentUris.withAppendedId(NotesContract.NOTES_URI, new_id);

                        // fillNoteDefaults put parent_id, so -1 means a top-level note and any
                        // other value is the id of the note this comment belongs to.
                        long parentID = -1;
                        if (cv.containsKey("parent_id")) {
                            parentID = cv.getAsLong("parent_id");
                        }

                        // analyze the incoming text for tags
                        addNoteTags(db, new_id, cv.getAsString("text"));

                        // scheduleReminder only acts on future times, so a reminder of 0 passes
                        // this test but schedules nothing.
                        if (reminderDate > -1) {
                            scheduleReminder(new_id, reminderDate);
                        }

                        // A new note notifies itself. A new comment notifies its parent note with
                        // "comment", which also refreshes that note's comment list.
                        if (parentID == -1) {
                            notifyNoteChanged(db, new_id, "note");
                        } else {
                            notifyNoteChanged(db, parentID, "comment");
                        }
                    }

                    // Marks the transaction for commit. It is reached even when the insert
                    // returned -1, since nothing was written in that case.
                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    // the insert is rolled back, so no URI is returned
                    db.endTransaction();
                    // The transaction ends without success, which rolls back the note and its tags
                    // before the exception propagates.
                    throw e;
                }
                db.endTransaction();
                // res is still null only when the notes insert returned -1. That is reported as an
                // SQLException after the transaction has closed.
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                ret = res;
                break;
            }

            // Sync inserts of media skip the pending-op mark.
            case MATCH_MEDIA_SILENT:
                silent = 1;

            case MATCH_MEDIA:

                if (silent != 1) {
                    mValues.put("media_pending_op", 1);
                }

                // This URI writes only the media row and no media_notes link. Use
                // add_media_for_note or media_notes to attach the media to a note.
                new_id = db.insert("media", "media_api_src", mValues);

                if (new_id > -1) {
                    ret = ContentUris.withAppendedId(MediaContract.MEDIA_URI, new_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;

            case MATCH_ADD_MEDIA_FOR_NOTE_ID_SILENT:
                silent = 1;

            // Inserts the media row and its link to the note in the path in one transaction.
            case MATCH_ADD_MEDIA_FOR_NOTE_ID: {

                // get parent note id of media
                long parentNoteId = ContentUris.parseId(uri);

                if (silent != 1) {
                    mValues.put("media_pending_op", 1);
                }

                // The type code goes into the link row. It stays 0 when no mime type was given.
                int mediaType = 0;
                if (mValues.containsKey("media_mime_type")) {
                    mediaType = MediaContract.getMediaTypeCode(
                            mValues.getAsString("media_mime_type"));
                }

                res = null;
                try {
                    db.beginTransaction();

                    // Unlike the plain media URI, no null-column hack is passed here, so an empty
                    // value set fails to insert.
                    new_id = db.insert("media", null, mValues);

                    if (new_id > -1) {

                        // link the media to the note in the junction table
                        ContentValues mediaNoteValues = new ContentValues(3);
                        mediaNoteValues.put("media_id", new_id);
                        mediaNoteValues.put("note_id", parentNoteId);
                        mediaNoteValues.put("media_type", mediaType);

                        // Notification happens only when the link row was written. A failed link
                        // still returns the media URI, but no note view is refreshed.
                        if (db.insert("media_notes", "media_id", mediaNoteValues) > -1) {
                            String category;
                            // A voice_hint of 1 forces "audio". Otherwise the category comes from
                            // the mime type through MediaContract, and it is null when no mime
                            // type is known, which refreshes every media list of the note.
                            if (mValues.containsKey("voice_hint")
                                    && mValues.getAsInteger("voice_hint").intValue() == 1) {
                                category = "audio";
                            } else if (mValues.containsKey("media_mime_type")) {
                                category = MediaContract.getMediaCategory(
                                        mValues.getAsString("media_mime_type"));
                            } else {
                                category = null;
                            }
                            notifyNoteChanged(db, parentNoteId, category);
                        }

                        res = ContentUris.withAppendedId(MediaContract.MEDIA_URI, new_id);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    db.endTransaction();
                    if (res == null) {
                        throw e;
                    }
                    ret = res;
                    break;
                }
                db.endTransaction();
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                ret = res;
                break;
            }

            // Writes a raw link row. Callers supply media_id, note_id and media_type themselves,
            // and no notification is sent.
            case MATCH_MEDIA_NOTES:

                new_id = db.insert("media_notes", "media_id", mValues);

                if (new_id > -1) {
                    ret = ContentUris.withAppendedId(MediaNotesContract.MEDIA_NOTES_URI, new_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;

            // Client code uses this for explicit tag creation; note text hashtags go through
            // addNoteTags instead.
            case MATCH_TAGS:

                new_id = db.insert("tags", "tag", mValues);

                if (new_id > -1) {
                    ret = ContentUris.withAppendedId(TagsContract.TAGS_URI, new_id);
                } else {
                    // this tag already exists, let's find it
                    new_id = findTagId(db, mValues.getAsString("tag"));

                    if (new_id > -1) {
                        ret = ContentUris.withAppendedId(TagsContract.TAGS_URI, new_id);
                    } else {
                        throw new SQLException("Failed to insert row into " + uri);
                    }
                }

                break;

            // Raw link insert with no duplicate check and no notification.
            case MATCH_NOTES_TAGS:

                new_id = db.insert("notes_tags", "note_id", mValues);

                if (new_id > -1) {
                    ret = ContentUris.withAppendedId(NotesTagsContract.NOTES_TAGS_URI, new_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;

            case MATCH_STREAMS_SILENT:
                silent = 1;

            // Stream creation: defaults, the stream row, and the creator as a contributor.
            case MATCH_STREAMS: {

                // init all default values for stream values
                cv = fillStreamDefaults(getContext(), mValues);

                if (silent != 1) {
                    cv.put("stream_pending_op", 1);
                }

                res = null;
                try {
                    db.beginTransaction();

                    // "stream_name" is the null-column hack, although fillStreamDefaults always
                    // supplies a name.
                    new_id = db.insert("streams", "stream_name", cv);

                    if (new_id > -1) {

                        // the creator becomes a contributor of the stream
                        Long userid = cv.getAsLong("stream_created_by");
                        if (userid != null) {
                            ContentValues userVal = new ContentValues();
                            userVal.put("contributors_stream_id", new_id);
                            userVal.put("contributors_user_id", userid);
                            getContext().getContentResolver().insert(
                                    StreamContributorsContract.STREAM_CONTRIBUTORS_URI,
                                    userVal);
                        }

                        // Notified before commit. An observer that queries at once may still see
                        // the old list until the transaction ends.
                        getContext().getContentResolver().notifyChange(
                                StreamsContract.STREAMS_URI, null);

                        res = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, new_id);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    db.endTransaction();
                    if (res == null) {
                        throw e;
                    }
                    // GhostSpaceItem.refresh runs here when an exception was caught after the URI
                    // was built, and below on the normal path.
                    GhostSpaceItem.refresh(getContext());
                    ret = res;
                    break;
                }
                db.endTransaction();
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                GhostSpaceItem.refresh(getContext());
                ret = res;
                break;
            }

            case MATCH_NOTES_STREAMS_SILENT:
                silent = 1;

            // Adds a note to a stream. replace overwrites any row the new one conflicts with, so
            // adding a pair that exists already does not fail the insert.
            case MATCH_NOTES_STREAMS: {

                if (silent != 1) {
                    mValues.put("notes_streams_pending_op", 1);
                }

                // note_id must be present. Unboxing a missing value throws NullPointerException
                // before anything is written.
                long noteId = mValues.getAsLong("note_id");

                new_id = db.replace("notes_streams", "stream_id", mValues);

                if (new_id > -1) {
                    // Notifies the note and, through notifyNoteChanged, the note lists of every
                    // stream it is now in.
                    notifyNoteChanged(db, noteId, "note");
                    ret = ContentUris.withAppendedId(NoteStreamsContract.NOTE_STREAMS_URI, new_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;
            }

            // "user_id" is the null-column hack. The joined contributors list is refreshed because
            // it shows user names.
            case MATCH_USERS:

                new_id = db.insert("users", "user_id", mValues);

                if (new_id > -1) {
                    getContext().getContentResolver().notifyChange(
                            StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                    ret = ContentUris.withAppendedId(UsersContract.USERS_URI, new_id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;

            // Inserted by the stream-creation path as well as by clients. contributors_stream_id
            // must be present or unboxing throws.
            case MATCH_STREAM_CONTRIBUTORS: {

                long streamId = mValues.getAsLong("contributors_stream_id");

                res = null;
                try {
                    db.beginTransaction();

                    // replace keeps this from failing when the row conflicts with an existing one:
                    // the existing row is replaced instead.
                    new_id = db.replace("stream_contributors", "contributors_stream_id", mValues);

                    if (new_id > -1) {
                        ContentResolver resolver = getContext().getContentResolver();
                        // A contributor change affects stream lists, note lists, and the note list
                        // of this stream, so each is notified.
                        resolver.notifyChange(StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                        resolver.notifyChange(StreamsContract.STREAMS_URI, null);
                        resolver.notifyChange(NotesContract.ALL_NOTES_URI, null);
                        resolver.notifyChange(
                                ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId),
                                null);

                        res = ContentUris.withAppendedId(
                                StreamContributorsContract.STREAM_CONTRIBUTORS_URI, new_id);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    db.endTransaction();
                    if (res == null) {
                        throw e;
                    }
                    ret = res;
                    break;
                }
                db.endTransaction();
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                ret = res;
                break;
            }

            // Activities have no pending mark. Inserting one changes is_new counts, so the
            // activity list and the referenced note are notified.
            case MATCH_ACTIVITIES:

                new_id = db.insert("activities", null, mValues);

                if (new_id > -1) {
                    ret = ContentUris.withAppendedId(ActivitiesContract.ACTIVITIES_URI, new_id);

                    getContext().getContentResolver().notifyChange(
                            ActivitiesContract.ACTIVITIES_URI, null);

                    // Reads the caller's original values instead of the copy; they hold the same
                    // keys for this case.
                    if (values.containsKey("note_id")) {
                        long parentNoteID = values.getAsLong("note_id");
                        if (parentNoteID >= 0) {
                            notifyNoteChanged(db, parentNoteID, null);
                        }
                    }
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                break;

            case MATCH_CHECKITEMS_SILENT:
                silent = 1;

            // Check item without a note in the path. The caller must supply parent_id.
            case MATCH_CHECKITEMS:

                if (silent != 1) {
                    mValues.put("api_pending_op", 1);
                }

                // Runs after the pending mark so created, modified and owner are filled in only
                // where missing.
                cv = fillCheckItemDefaults(mValues);

                // without a valid position the item goes to the bottom of the list (2^53)
                if (!cv.containsKey("position") || cv.getAsLong("position") < 0L) {
                    cv.put("position", 9007199254740992L);
                }

                res = null;
                try {
                    db.beginTransaction();

                    // No null-column hack is needed because fillCheckItemDefaults always adds
                    // created, modified, owner and owner_id.
                    new_id = db.insert("checkitems", null, cv);

                    if (new_id > -1) {
                        res = ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, new_id);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    db.endTransaction();
                    if (res == null) {
                        throw e;
                    }
                    ret = res;
                    break;
                }
                db.endTransaction();
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                ret = res;
                break;

            case MATCH_ADD_CHECKITEM_FOR_NOTE_ID_SILENT:
                silent = 1;

            // Check item for the note in the path. Unlike the plain check item insert, this
            // refreshes that note's views.
            case MATCH_ADD_CHECKITEM_FOR_NOTE_ID: {

                // The note id comes from the numeric last path segment.
                long parentNoteInstanceId = ContentUris.parseId(uri);

                // Overwrite any existing value for parent id
                mValues.put("parent_id", parentNoteInstanceId);

                if (silent != 1) {
                    mValues.put("api_pending_op", 1);
                }

                // Defaults run after parent_id is forced, so a caller-supplied parent can never
                // survive.
                cv = fillCheckItemDefaults(mValues);

                res = null;
                try {
                    db.beginTransaction();

                    // without a valid position the item goes to the bottom of the list (2^53)
                    if (!cv.containsKey("position") || cv.getAsLong("position") < 0L) {
                        cv.put("position", 9007199254740992L);
                    }

                    new_id = db.insert("checkitems", null, cv);

                    if (new_id > -1) {
                        res = ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, new_id);
                    }

                    db.setTransactionSuccessful();
                } catch (Throwable e) {
                    db.endTransaction();
                    if (res == null) {
                        throw e;
                    }
                    ret = res;
                    // The notification also runs on the caught-exception path, as long as the URI
                    // was already built.
                    notifyNoteChanged(db, parentNoteInstanceId, "checkitem");
                    break;
                }
                db.endTransaction();
                if (res == null) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                ret = res;

                // notify that the note check items changed
                notifyNoteChanged(db, parentNoteInstanceId, "checkitem");

                break;
            }

            default:
                throw new IllegalArgumentException("Unhandled insert URI: " + uri);
        }

        return ret;
    }

    /**
     * The match result is discarded, and every call ends in the exception below, whatever the URI.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        uriMatcher.match(uri);

        // no URI supports bulk insertion
        throw new IllegalArgumentException("Unhandled bulk insert URI: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {

        // Each case assigns count or throws, so the final return always has a value.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;

        // media id resolved from a media api id
        long mediaId = -1;

        // mediaId keeps its -1 default except in the media-api-id case, and there only when the
        // update carries a new mime type.
        switch (uriMatcher.match(uri)) {

            // The client path marks the note as changed for upload. It writes into the caller's
            // ContentValues, which must not be null.
            case MATCH_NOTE_ID:
                values.put("api_pending_op", 1);

            case MATCH_NOTE_ID_SILENT: {

                long parentID;
                // The note or its parent is notified depending on this value. An update that does
                // not carry parent_id notifies the note itself, even when the row is a comment.
                if (values.containsKey("parent_id")) {
                    parentID = values.getAsLong("parent_id");
                } else {
                    parentID = -1;
                }

                // The note id comes from the numeric last path segment.
                long updateNoteId = ContentUris.parseId(uri);

                try {
                    db.beginTransaction();

                    long scheduledDate;
                    if (values.containsKey("reminder")) {
                        scheduledDate = values.getAsLong("reminder");
                    } else {
                        scheduledDate = -1;
                    }

                    // replaces any pending reminder of the note
                    if (scheduledDate > -1) {
                        // With cancel set, the stored reminder is read through the note URI before
                        // db.update writes the new one. So it is the old future reminder that gets
                        // cancelled before the new date is scheduled.
                        scheduleReminderOrCancel(updateNoteId, scheduledDate, true);
                    }

                    // The caller's where clause is wrapped in parentheses and joined with AND. For
                    // note 7 and "a OR b", this gives "_id == 7 AND (a OR b)", so the OR cannot
                    // reach other notes.
                    count = db.update(
                            "notes",
                            values,
                            "_id == " + updateNoteId
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    // re-analyze the tags of new text
                    String text = values.getAsString("text");
                    // Tags are rebuilt only when the update carries text. The old links go first
                    // so removed hashtags disappear and tags used by no other note are deleted.
                    if (text != null) {
                        deleteNoteTags(db, updateNoteId);
                        addNoteTags(db, updateNoteId, text);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Notifications run after commit, so observers re-query the committed row.
                if (parentID == -1) {
                    notifyNoteChanged(db, updateNoteId, "note");
                } else {
                    notifyNoteChanged(db, parentID, "comment");
                }

                break;
            }

            // Same as the id update, but the note is found by its server node id.
            case MATCH_NOTE_NODEID:
                values.put("api_pending_op", 1);

            case MATCH_NOTE_NODEID_SILENT: {

                long parentID = -1;
                if (values.containsKey("parent_id")) {
                    parentID = values.getAsLong("parent_id");
                }

                String extractedNodeId = uri.getLastPathSegment();

                long noteID;
                try {
                    db.beginTransaction();

                    // The node id is escaped as a SQL string literal before it goes into the
                    // clause.
                    count = db.update(
                            "notes",
                            values,
                            "nodeid == " + DatabaseUtils.sqlEscapeString(extractedNodeId)
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    // The local id is looked up after the update by the path's node id. If the
                    // update changed nodeid itself, nothing is found, and tags, reminder and
                    // notifications are skipped.
                    noteID = findNoteIdByNodeId(db, extractedNodeId);

                    if (noteID > -1) {

                        String text = values.getAsString("text");
                        if (text != null) {
                            deleteNoteTags(db, noteID);
                            addNoteTags(db, noteID, text);
                        }

                        long scheduledDate;
                        if (values.containsKey("reminder")) {
                            scheduledDate = values.getAsLong("reminder");
                        } else {
                            scheduledDate = -1;
                        }

                        if (scheduledDate > -1) {
                            // Unlike the id update, this path schedules the new reminder without
                            // first cancelling a stored one.
                            scheduleReminder(noteID, scheduledDate);
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                if (noteID > -1) {
                    if (parentID == -1) {
                        notifyNoteChanged(db, noteID, "note");
                    } else {
                        notifyNoteChanged(db, parentID, "comment");
                    }
                }

                break;
            }

            // Updates every comment of the note in the path in one statement. The pending mark is
            // set only if the caller includes it.
            case MATCH_COMMENTS: {

                // The path's number is the parent note id, the same number the comments query
                // uses.
                long pauNoteId = ContentUris.parseId(uri);

                count = db.update(
                        "notes",
                        values,
                        "parent_id == " + pauNoteId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                notifyNoteChanged(db, pauNoteId, "comment");

                break;
            }

            // Client media updates are marked for upload before falling into the silent case.
            case MATCH_MEDIA_ID:
                values.put("media_pending_op", 1);

            case MATCH_MEDIA_ID_SILENT: {

                long parentMediaId = ContentUris.parseId(uri);

                String mimeType = null;
                try {
                    db.beginTransaction();

                    count = db.update(
                            "media",
                            values,
                            "media._id == " + parentMediaId
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    // keep the media type of the media-notes relationship in step
                    if (values.containsKey("media_mime_type")) {
                        // A new mime type can change the media kind, so the type code stored on
                        // the link row is updated too.
                        ContentValues mediaValues = new ContentValues();
                        mimeType = values.getAsString("media_mime_type");
                        int mediaType = MediaContract.getMediaTypeCode(mimeType);
                        // A code of 0 leaves the link row unchanged.
                        if (mediaType != 0) {
                            mediaValues.put("media_type", mediaType);
                            // The caller's where clause is applied to media_notes as well, so it
                            // must be valid for both tables.
                            db.update(
                                    "media_notes",
                                    mediaValues,
                                    "media_notes.media_id == " + parentMediaId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            );
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(MediaContract.MEDIA_URI, parentMediaId), null);

                // The note lookup runs after commit. mimeType stays null when the update carried
                // no mime type, and that null is what getMediaCategory receives.
                long parentNoteID = getNoteIdForMedia(db, parentMediaId);
                if (parentNoteID > -1) {
                    notifyNoteChanged(db, parentNoteID, MediaContract.getMediaCategory(mimeType));
                }

                break;
            }

            // Same as the media id update, with the row found by its escaped server id. No pending
            // mark is set on this path.
            case MATCH_MEDIA_NODE_ID: {

                String mediaApiId = uri.getLastPathSegment();

                String mimeType = null;
                try {
                    db.beginTransaction();

                    count = db.update(
                            "media",
                            values,
                            "media.media_api_id == " + DatabaseUtils.sqlEscapeString(mediaApiId)
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    if (values.containsKey("media_mime_type")) {
                        // The local id is needed only to update the link's type, so it is looked
                        // up only when a mime type arrives.
                        mediaId = findMediaIdByApiId(db, mediaApiId);
                        if (mediaId > -1) {
                            ContentValues mediaValues = new ContentValues();
                            mimeType = values.getAsString("media_mime_type");
                            int mediaType = MediaContract.getMediaTypeCode(mimeType);
                            if (mediaType != 0) {
                                mediaValues.put("media_type", mediaType);
                                db.update(
                                        "media_notes",
                                        mediaValues,
                                        "media_notes.media_id == " + mediaId
                                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                        whereArgs
                                );
                            }
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // When no mime type was updated, mediaId is still -1. Then getNoteIdForMedia
                // normally finds no link and no note is notified.
                long parentNoteID = getNoteIdForMedia(db, mediaId);
                if (parentNoteID > -1) {
                    notifyNoteChanged(db, parentNoteID, MediaContract.getMediaCategory(mimeType));
                }

                break;
            }

            // all media of a note
            case MATCH_MEDIA_OF_NOTE: {

                // Changes every media row linked to the note in the path through a subquery over
                // media_notes.
                long parentNoteID = ContentUris.parseId(uri);

                count = db.update(
                        "media",
                        values,
                        "_id IN (SELECT media_id FROM media_notes WHERE note_id == " + parentNoteID + ")"
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                // A null category refreshes all four media lists of the note, since any kind may
                // have changed.
                notifyNoteChanged(db, parentNoteID, null);

                break;
            }

            // The caller's where clause is used as-is. A null where updates every tag row.
            case MATCH_TAGS:
                count = db.update("tags", values, where, whereArgs);
                break;

            case MATCH_TAG_ID:
                count = db.update(
                        "tags",
                        values,
                        "_id == " + uri.getLastPathSegment()
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );
                break;

            // Bulk stream update with the caller's clause. It sets no pending mark or modified
            // time.
            case MATCH_STREAMS:
                count = db.update("streams", values, where, whereArgs);
                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                break;

            // Client edits to one stream are marked for upload and stamped with the current time
            // unless the caller set stream_modified_at.
            case MATCH_STREAM_ID:
                values.put("stream_pending_op", 1);
                if (!values.containsKey("stream_modified_at")) {
                    values.put("stream_modified_at", System.currentTimeMillis());
                }

            // The stream id comes from the last path segment.
            case MATCH_STREAM_ID_SILENT: {

                long streamId = ContentUris.parseId(uri);

                count = db.update(
                        "streams",
                        values,
                        "_id == " + streamId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);
                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId), null);

                break;
            }

            // The pending mark goes on every link the caller's where clause matches, and no
            // notification follows.
            case MATCH_NOTES_STREAMS:
                values.put("notes_streams_pending_op", 1);

            case MATCH_NOTES_STREAMS_SILENT:
                count = db.update("notes_streams", values, where, whereArgs);
                break;

            // Marks the stream as pending but, unlike the id path, leaves stream_modified_at
            // alone.
            case MATCH_STREAM_NODE_ID:
                values.put("stream_pending_op", 1);

            case MATCH_STREAM_NODE_ID_SILENT: {

                String api_id = uri.getLastPathSegment();

                count = db.update(
                        "streams",
                        values,
                        "stream_api_id == " + DatabaseUtils.sqlEscapeString(api_id)
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);

                // The local id is looked up after the update. If the update changed stream_api_id,
                // the old id finds nothing and only the general lists are refreshed.
                long streamInstanceId = findStreamIdByApiId(db, api_id);
                if (streamInstanceId > -1) {
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamInstanceId),
                            null);
                }

                break;
            }

            // reorders the streams after a comma separated list of stream ids
            case MATCH_STREAM_POSITIONS: {

                // The value must be present. For example, "7, 3, 9" becomes stream 7 at position
                // 0, stream 3 at 1 and stream 9 at 2. A non-numeric entry throws
                // NumberFormatException before any write.
                String[] positionStrings = values.getAsString("stream_positions_list").split(",");
                long[] streamPositionsToUpdate = new long[positionStrings.length];
                for (int i = 0; i < positionStrings.length; i++) {
                    streamPositionsToUpdate[i] = Long.parseLong(positionStrings[i].trim());
                }

                String[] streamPositionWhereArgs = new String[1];
                ContentValues streamPositionCv = new ContentValues(1);
                try {
                    db.beginTransaction();

                    // One reused ContentValues and argument array serve every row. Streams missing
                    // from the list keep their old position.
                    for (int i = 0; i < streamPositionsToUpdate.length; i++) {
                        streamPositionCv.put("stream_position", i);
                        streamPositionWhereArgs[0] = String.valueOf(streamPositionsToUpdate[i]);
                        db.update("streams", streamPositionCv, "_id = ?", streamPositionWhereArgs);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // make the sync push the new positions
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean("push_stream_positions_v3", true).commit();

                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);

                // Returns 0 however many streams were moved.
                count = 0;
                break;
            }

            // User name changes show in the joined contributors list, so that list is refreshed.
            case MATCH_USERS:
                count = db.update("users", values, where, whereArgs);
                getContext().getContentResolver().notifyChange(
                        StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                break;

            case MATCH_USER_ID:
                count = db.update(
                        "users",
                        values,
                        "_id == " + uri.getLastPathSegment()
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );
                getContext().getContentResolver().notifyChange(
                        StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                break;

            // Notifies only when rows changed. Marking activities read can change is_new on any
            // note or media, so every general list is refreshed.
            case MATCH_ACTIVITIES:
                count = db.update("activities", values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            ActivitiesContract.ACTIVITIES_URI, null);
                    notifyAllChanged(null);
                }
                break;

            case MATCH_ACTIVITY_ID: {

                // The activity id comes from the numeric last path segment.
                long activityId = ContentUris.parseId(uri);

                count = db.update(
                        "activities",
                        values,
                        "_id == " + activityId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            ActivitiesContract.ACTIVITIES_URI, null);

                    // notify the note the activity refers to
                    Cursor activityCursor = db.query("activities", new String[]{"note_id"},
                            "_id == " + activityId, null, null, null, null);
                    // Only after a successful change, the activity's note_id is read back so that
                    // note's views can refresh its is_new state.
                    if (activityCursor != null) {
                        if (activityCursor.moveToFirst()) {
                            notifyNoteChanged(db, activityCursor.getLong(0), null);
                        }
                        activityCursor.close();
                    }
                }

                break;
            }

            // Client edits to a check item are marked for upload before falling into the silent
            // case.
            case MATCH_CHECKITEMS_ID:
                values.put("api_pending_op", 1);

            case MATCH_CHECKITEMS_ID_SILENT: {

                long checkItemsId = ContentUris.parseId(uri);

                // Every update stamps modified with the current time unless the caller set it.
                if (!values.containsKey("modified")) {
                    values.put("modified", System.currentTimeMillis());
                }

                try {
                    db.beginTransaction();

                    count = db.update(
                            "checkitems",
                            values,
                            "checkitems._id == " + checkItemsId
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, checkItemsId), null);

                // The parent is read after commit so the note's check item list and counts can be
                // refreshed.
                long noteID = getCheckItemParentId(db, checkItemsId);
                if (noteID > -1) {
                    notifyNoteChanged(db, noteID, "checkitem");
                }

                break;
            }

            // Same as the id update, with the item found by its escaped server id.
            case MATCH_CHECKITEMS_API_ID:
                values.put("api_pending_op", 1);

            case MATCH_CHECKITEMS_API_ID_SILENT: {

                String api_id = uri.getLastPathSegment();

                if (!values.containsKey("modified")) {
                    values.put("modified", System.currentTimeMillis());
                }

                try {
                    db.beginTransaction();

                    count = db.update(
                            "checkitems",
                            values,
                            "checkitems.api_id == " + DatabaseUtils.sqlEscapeString(api_id)
                                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs
                    );

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The parent is looked up by the path's api id after the update. If the update
                // changed api_id, no note is notified.
                long noteId = getCheckItemParentByApiId(db, api_id);
                if (noteId > -1) {
                    notifyNoteChanged(db, noteId, "checkitem");
                }

                break;
            }

            // moves a check item between two others
            case MATCH_CHECKITEMS_SWAP_POSITION: {

                // _id, parent_id, position_after and position_before must all be present. A
                // missing one makes unboxing throw NullPointerException.
                long checkitemId = values.getAsLong("_id");
                long checkitemParentId = values.getAsLong("parent_id");
                long moveToPrevious = values.getAsLong("position_after");
                long moveToNext = values.getAsLong("position_before");

                // Computing and writing the new position is left to CheckItemPositioner.move; this
                // case only unpacks the values.
                CheckItemPositioner mover = new CheckItemPositioner(
                        getContext(),
                        db,
                        checkitemParentId,
                        checkitemId,
                        moveToPrevious,
                        moveToNext
                );

                mover.move();

                // Returns 0 whatever the mover changed.
                count = 0;
                break;
            }

            default:
                throw new IllegalArgumentException("Unhandled update URI: " + uri);
        }

        return count;
    }

    /**
     * This is called when a client calls
     * {@link android.content.ContentResolver#delete(Uri, String, String[])}.
     * Synced rows deleted by the client are marked as pending deletion; other rows are removed.
     *
     * @return The number of rows affected.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Sum of affected rows. The wipe also adds the number of media files it deleted.
        int count = 0;

        // silent deletes come from sync and are never marked as pending
        long minePending = -1;

        // Shared by the mark paths below, which each put a pending-op of 2 into it.
        ContentValues values = new ContentValues();

        switch (uriMatcher.match(uri)) {

            // wipe all local data
            case 0: {

                // delete all media files
                Cursor mediaCursor = db.query("media", mediaFileProjection, null, null, null, null, null);
                // Files are deleted before the rows because their paths are read from the media
                // rows. Each existing file adds 1 to count.
                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        do {
                            count = count + deleteMediaFilesFromCursor(mediaCursor);
                        } while (mediaCursor.moveToNext());
                    }
                    mediaCursor.close();
                }

                // cancel reminders and shortcuts of all notes
                Cursor notesCursor = db.query("notes", reminderProjection, "parent_id == -1", null, null,
                        null, null);
                // Each top-level note's reminder time and text are passed on directly, so
                // cancelReminderAt and removeShortcut do not query the note again.
                if (notesCursor != null) {
                    if (notesCursor.moveToFirst()) {
                        int noteIndex = notesCursor.getColumnIndex("_id");
                        int noteTextIndex = notesCursor.getColumnIndex("text");
                        int dateColumnIndex = notesCursor.getColumnIndex("reminder");
                        do {
                            long noteId = notesCursor.getLong(noteIndex);
                            String noteText = notesCursor.getString(noteTextIndex);
                            cancelReminderAt(noteId, notesCursor.getLong(dateColumnIndex));
                            removeShortcut(noteId, noteText);
                        } while (notesCursor.moveToNext());
                    }
                    notesCursor.close();
                }

                // Every table is cleared in one transaction. A "1" clause deletes all rows and
                // also makes delete report the count.
                try {
                    db.beginTransaction();

                    // the local user (_id 1) and its stream are kept
                    count = db.delete("checkitems", "1", null) + count
                            + db.delete("media", "1", null)
                            + db.delete("media_notes", "1", null)
                            + db.delete("tags", "1", null)
                            + db.delete("notes_tags", "1", null)
                            + db.delete("streams", "_id != 1", null)
                            + db.delete("notes_streams", "1", null)
                            + db.delete("users", "_id != 1", null)
                            + db.delete("stream_contributors", "1", null)
                            + db.delete("activities", "1", null)
                            + db.delete("notes", "1", null);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Notifications cover only the stream and all-notes lists, which most views
                // observe.
                logInfo("all local data cleared");

                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);

                // The returned count mixes file deletions and row deletions.
                return count;
            }

            // deletes notes matching the selection without marking them as pending
            case MATCH_NOTES_SILENT: {

                // Snapshots are taken before deleteNoteStreams removes the links, since the
                // notifications need the streams each note was in.
                ArrayList<NoteNotification> notifications = new ArrayList<NoteNotification>();

                // The caller's clause picks the notes. A null where selects every note.
                Cursor notesCursor = db.query("notes", noteIdProjection, where, whereArgs, null, null, null);
                if (notesCursor != null) {
                    if (notesCursor.moveToFirst()) {
                        int noteIndex = notesCursor.getColumnIndex("_id");
                        do {
                            long noteId = notesCursor.getLong(noteIndex);
                            notifications.add(new NoteNotification(this, noteId, getStreamIdsForNote(db, noteId)));
                            deleteNoteTags(db, noteId);
                            deleteNoteMedia(db, noteId);
                            deleteNoteStreams(db, noteId);
                            // Check items are deleted outright here, as are the note's stream
                            // links and media, with no pending marks.
                            deleteNoteCheckItems(db, noteId);
                            cancelReminder(noteId);
                            broadcastShortcutRemoval(noteId);
                        } while (notesCursor.moveToNext());
                    }
                    notesCursor.close();
                }

                // Runs outside any transaction, after the per-note cleanup. Comments are removed
                // only if the caller's clause matches them too.
                count = db.delete("notes", where, whereArgs);

                for (NoteNotification notification : notifications) {
                    notifyCommentChanged(notification.noteId, "note", notification.streamIds);
                }

                return count;
            }

            // Sync deletions skip the pending-deletion path and always delete rows outright.
            case MATCH_NOTE_ID_SILENT:
                minePending = 1;

            case MATCH_NOTE_ID: {

                // The note id comes from the numeric last path segment.
                long noteId = ContentUris.parseId(uri);
                long parentNoteId;
                ArrayList<Long> parentsToNotify;

                try {
                    db.beginTransaction();

                    // Tag links are removed on both paths, since a note marked 2 no longer
                    // contributes tags.
                    deleteNoteTags(db, noteId);

                    // -1 means a top-level note, or that no row with this id exists.
                    parentNoteId = getParentNoteId(db, noteId);

                    // The stream ids must be read now, before deleteNoteStreams removes the links.
                    // A comment uses its parent note's streams.
                    parentsToNotify = getStreamIdsForNote(db,
                            parentNoteId == -1 ? noteId : parentNoteId);

                    // A note with a server node id is marked 2 so the deletion can be uploaded.
                    // Notes never synced (node id "-1") are removed outright.
                    if (minePending != 1 && isNoteSynced(db, noteId)) {

                        // mark as deleted so the deletion gets synced
                        values.put("api_pending_op", 2);

                        // Media goes through the silent media URI even on this path, so files and
                        // media rows are removed without pending marks.
                        deleteNoteMedia(db, noteId);
                        deleteNoteStreams(db, noteId);
                        deleteNoteCheckItems(db, noteId);

                        // Only top-level notes have reminders and shortcuts, so comments skip
                        // this.
                        if (parentNoteId == -1) {
                            cancelReminder(noteId);
                            broadcastShortcutRemoval(noteId);
                        }

                        // The note is marked and its comments are deleted outright. A note with 3
                        // comments yields 1 + 3 = 4.
                        count = db.update(
                                "notes",
                                values,
                                "_id == " + noteId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        ) + db.delete(
                                "notes",
                                "parent_id == " + noteId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    } else {

                        // The unsynced path does the same cleanup and then removes the rows.
                        deleteNoteMedia(db, noteId);
                        deleteNoteStreams(db, noteId);
                        deleteNoteCheckItems(db, noteId);

                        if (parentNoteId == -1) {
                            cancelReminder(noteId);
                            broadcastShortcutRemoval(noteId);
                        }

                        // One statement removes the note and its comments; for note 7, the clause
                        // is "(_id == 7 OR parent_id == 7)".
                        count = db.delete(
                                "notes",
                                "(_id == " + noteId + " OR parent_id == " + noteId + ")"
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Runs after commit with the stream ids taken before the links were deleted.
                if (parentNoteId == -1) {
                    notifyCommentChanged(noteId, "note", parentsToNotify);
                } else {
                    notifyCommentChanged(parentNoteId, "comment", parentsToNotify);
                }

                return count;
            }

            case MATCH_NOTE_NODEID_SILENT:
                minePending = 1;

            case MATCH_NOTE_NODEID: {

                // An unknown node id yields -1. Nothing is deleted or notified, and 0 is returned.
                long noteId = findNoteIdByNodeId(db, uri.getLastPathSegment());

                if (noteId > -1) {

                    long parentNoteId;
                    ArrayList<Long> parentsToNotify;

                    try {
                        db.beginTransaction();

                        deleteNoteTags(db, noteId);

                        parentNoteId = getParentNoteId(db, noteId);

                        parentsToNotify = getStreamIdsForNote(db,
                                parentNoteId == -1 ? noteId : parentNoteId);

                        if (minePending != 1 && isNoteSynced(db, noteId)) {

                            // mark as deleted so the deletion gets synced
                            values.put("api_pending_op", 2);

                            deleteNoteMedia(db, noteId);
                            deleteNoteStreams(db, noteId);
                            deleteNoteCheckItems(db, noteId);

                            if (parentNoteId == -1) {
                                cancelReminder(noteId);
                                broadcastShortcutRemoval(noteId);
                            }

                            count = db.update(
                                    "notes",
                                    values,
                                    "_id == " + noteId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            ) + db.delete(
                                    "notes",
                                    "parent_id == " + noteId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            );
                        } else {

                            // Cleanup as in the synced branch, then both rows go with one
                            // statement.
                            deleteNoteMedia(db, noteId);
                            deleteNoteStreams(db, noteId);
                            deleteNoteCheckItems(db, noteId);

                            count = db.delete(
                                    "notes",
                                    "(_id == " + noteId + " OR parent_id == " + noteId + ")"
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    if (parentNoteId == -1) {
                        notifyCommentChanged(noteId, "note", parentsToNotify);
                    } else {
                        notifyCommentChanged(parentNoteId, "comment", parentsToNotify);
                    }
                }

                return count;
            }

            // Sync and deleteNoteMedia come in here, so media is always removed outright on this
            // path.
            case MATCH_MEDIA_ID_SILENT:
                minePending = 1;

            case MATCH_MEDIA_ID: {

                long mediaId = ContentUris.parseId(uri);
                // Parent note and category are read before the rows may be removed, since
                // notification needs them afterwards.
                long parentNoteId = getNoteIdForMedia(db, mediaId);
                String category = MediaContract.getMediaCategory(getMediaMimeType(db, mediaId));

                try {
                    db.beginTransaction();

                    // Media with a server id is marked 2 and keeps its files. Unsynced or silent
                    // deletes lose both files and rows.
                    if (minePending != 1 && isMediaSynced(db, mediaId)) {

                        // mark as deleted so the deletion gets synced
                        values.put("media_pending_op", 2);

                        count = db.update(
                                "media",
                                values,
                                "_id == " + mediaId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    } else {

                        // Files are deleted before the rows because their paths are read from the
                        // media row.
                        deleteMediaFiles(db, mediaId);

                        count = db.delete(
                                "media_notes",
                                "media_id == " + mediaId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        ) + db.delete(
                                "media",
                                "_id == " + mediaId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(MediaContract.MEDIA_URI, mediaId), null);

                // A parent of -1 refreshes only the general lists.
                notifyNoteChanged(db, parentNoteId, category);

                return count;
            }

            // Tag rows are removed with the caller's clause, leaving the links in notes_tags
            // untouched.
            case MATCH_TAGS:
                return db.delete("tags", where, whereArgs);

            case MATCH_NOTES_TAGS:
                return db.delete("notes_tags", where, whereArgs);

            // deletes all streams but the local user's own
            case MATCH_STREAMS:
                // Every stream except _id 1 is removed, without touching note links or
                // contributors.
                count = db.delete("streams", "_id != 1", whereArgs);
                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                return count;

            case MATCH_STREAM_ID_SILENT:
                minePending = 1;

            // Deleting a stream also removes top-level notes of other users that no stream now
            // holds.
            case MATCH_STREAM_ID: {

                long streamId = ContentUris.parseId(uri);
                // The note ids are read before the links go so each note can be notified
                // afterwards.
                ArrayList<Long> noteIds = getNoteIdsForStream(db, streamId);

                try {
                    db.beginTransaction();

                    // The helper returns true when the stream has a server id. Such a stream is
                    // marked 2; a stream still at "-1" is removed along with its links and
                    // contributors.
                    if (minePending != 1 && isStreamPendingSync(db, streamId)) {

                        // mark as deleted so the deletion gets synced
                        values.put("stream_pending_op", 2);

                        count = db.update(
                                "streams",
                                values,
                                "_id == " + streamId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    } else {
                        count = db.delete(
                                "streams",
                                "_id == " + streamId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        ) + db.delete(
                                "notes_streams",
                                "stream_id == " + streamId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        ) + db.delete(
                                "stream_contributors",
                                "contributors_stream_id == " + streamId
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    }

                    // Runs on both paths inside the transaction. A stream marked 2 no longer
                    // counts as holding its notes, so other users' notes held only by it are
                    // deleted.
                    deleteOrphanNotes(db);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);
                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId), null);

                // notifyNotesOfStream reads the links again, so it refreshes the lists of other
                // streams that still hold each note.
                for (Long noteId : noteIds) {
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId.longValue()), null);
                    notifyNotesOfStream(db, noteId.longValue());
                }

                return count;
            }

            // Raw link removal for sync. Every stream's note list is refreshed because the
            // caller's clause may touch any stream.
            case MATCH_NOTES_STREAMS_SILENT:
                count = db.delete("notes_streams", where, whereArgs);
                getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);
                notifyNotesForStreams();
                return count;

            // removes a note from a stream
            case MATCH_NOTE_STREAM_SILENT:
                minePending = 1;

            // Removes one note from one stream.
            case MATCH_NOTE_STREAM: {

                // For notes_streams/5/42, segment 1 gives stream 5 and the last segment gives note
                // 42.
                long streamId = Long.parseLong(uri.getPathSegments().get(1));
                long noteId = Long.parseLong(uri.getLastPathSegment());

                try {
                    db.beginTransaction();

                    // Only a synced link (pending-op 0) is kept and marked 2. Links that are new
                    // or already pending are removed outright.
                    if (minePending != 1 && isNoteInStreamSynced(db, streamId, noteId)) {

                        // mark the relationship as deleted so the deletion gets synced
                        values.put("stream_id", streamId);
                        values.put("note_id", noteId);
                        values.put("notes_streams_pending_op", 2);
                        // replace rewrites the whole link row with pending-op 2. count stays 0 on
                        // this path.
                        db.replace("notes_streams", null, values);
                    } else {
                        count = db.delete(
                                "notes_streams",
                                "stream_id == " + streamId + " AND note_id == " + noteId,
                                null);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);
                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId), null);
                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(NotesContract.CONTRIBUTORS_FOR_NOTE_URI, noteId), null);

                // Through notifyNoteChanged this also refreshes the lists of the streams still
                // holding the note.
                notifyNoteChanged(db, noteId, "note");

                return count;
            }

            case MATCH_STREAM_NODE_ID_SILENT:
                minePending = 1;

            // Same as the stream id delete, but the stream is found by server id and orphaned
            // notes are not cleaned up.
            case MATCH_STREAM_NODE_ID: {

                long streamId = findStreamIdByApiId(db, uri.getLastPathSegment());
                // An unknown api id gives -1 and an empty note list, and the method returns 0.
                ArrayList<Long> noteIds = getNoteIdsForStream(db, streamId);

                if (streamId > -1) {
                    try {
                        db.beginTransaction();

                        if (minePending != 1 && isStreamPendingSync(db, streamId)) {

                            // mark as deleted so the deletion gets synced
                            values.put("stream_pending_op", 2);

                            count = db.update(
                                    "streams",
                                    values,
                                    "_id == " + streamId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            );
                        } else {
                            count = db.delete(
                                    "streams",
                                    "_id == " + streamId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            ) + db.delete(
                                    "notes_streams",
                                    "stream_id == " + streamId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            ) + db.delete(
                                    "stream_contributors",
                                    "contributors_stream_id == " + streamId
                                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                    whereArgs
                            );
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    getContext().getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
                    getContext().getContentResolver().notifyChange(NotesContract.ALL_NOTES_URI, null);
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId), null);

                    for (Long noteId : noteIds) {
                        getContext().getContentResolver().notifyChange(
                                ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId.longValue()), null);
                        notifyNotesOfStream(db, noteId.longValue());
                    }
                }

                return count;
            }

            // deletes all users but the local user
            case MATCH_USERS:
                // Every user except the local user (_id 1) is removed.
                count = db.delete("users", "_id != 1", whereArgs);
                getContext().getContentResolver().notifyChange(
                        StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                return count;

            // Removes one user by id. Stream contributor rows pointing at that user are left in
            // place.
            case MATCH_USER_ID:
                count = db.delete(
                        "users",
                        "_id == " + uri.getLastPathSegment()
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );
                getContext().getContentResolver().notifyChange(
                        StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                return count;

            // Contributor rows are removed with the caller's clause. The joined contributors list
            // is refreshed.
            case MATCH_STREAM_CONTRIBUTORS:
                count = db.delete("stream_contributors", where, whereArgs);
                getContext().getContentResolver().notifyChange(
                        StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, null);
                return count;

            // Unlike the update case, this notifies only the activity list, not the notes whose
            // is_new may change.
            case MATCH_ACTIVITIES:
                count = db.delete("activities", where, whereArgs);
                getContext().getContentResolver().notifyChange(ActivitiesContract.ACTIVITIES_URI, null);
                return count;

            case MATCH_ACTIVITY_ID: {

                // The activity id comes from the numeric last path segment.
                long activityId = ContentUris.parseId(uri);

                count = db.delete(
                        "activities",
                        "_id == " + activityId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs
                );

                getContext().getContentResolver().notifyChange(ActivitiesContract.ACTIVITIES_URI, null);

                return count;
            }

            // Sync deletions skip the pending mark.
            case MATCH_CHECKITEMS_ID_SILENT:
                minePending = 1;

            case MATCH_CHECKITEMS_ID: {

                long checkItemsIdToDelete = ContentUris.parseId(uri);

                // The parent is read before the row may be removed, so the note's check item list
                // can still be refreshed.
                long parentNoteId = getCheckItemParentId(db, checkItemsIdToDelete);

                try {
                    db.beginTransaction();

                    // Items with a server id are marked 2. Items still at api id "-1" are removed.
                    if (minePending != 1 && isCheckItemSynced(db, checkItemsIdToDelete)) {

                        // mark as deleted so the deletion gets synced
                        values.put("api_pending_op", 2);

                        count = db.update(
                                "checkitems",
                                values,
                                "_id == " + checkItemsIdToDelete
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs
                        );
                    } else {
                        count = 0 + db.delete(
                                "checkitems",
                                "_id == " + checkItemsIdToDelete
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                getContext().getContentResolver().notifyChange(
                        ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, checkItemsIdToDelete),
                        null);

                // A parent of -1 (item not found) refreshes only the general lists.
                notifyNoteChanged(db, parentNoteId, "checkitem");

                return count;
            }

            default:
                // Reached by URIs that are only readable or insertable, such as notes, media and
                // check item lists.
                throw new IllegalArgumentException("Unhandled delete URI: " + uri);
        }
    }

    // Notifies the note lists of all streams
    private void notifyNotesForStreams() {

        // Goes through this provider's own streams query. Streams pending deletion or without a
        // users row for their creator are therefore not notified.
        Cursor stream = getContext().getContentResolver().query(
                StreamsContract.STREAMS_URI,
                streamProjection,
                null,
                null,
                null);

        if (stream != null) {
            if (stream.moveToFirst()) {
                // Each stream's note list URI is built from its id.
                int streamIdIndex = stream.getColumnIndexOrThrow("_id");
                do {
                    long id = stream.getLong(streamIdIndex);
                    getContext().getContentResolver().notifyChange(
                            ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, id),
                            null
                    );
                } while (stream.moveToNext());
            }
            stream.close();
        }
    }

    /**
     * Notifies the note lists of all streams that contain the given note.
     *
     * @param noteId The note that changed.
     */
    private void notifyNotesOfStream(SQLiteDatabase db, long noteId) {
        // The stream ids come from the current links, so call this before the links are removed if
        // the old streams must refresh.
        for (Long streamId : getStreamIdsForNote(db, noteId)) {
            Uri uri = ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId);
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    // Ids of all streams that contain the note and aren't pending deletion
    private ArrayList<Long> getStreamIdsForNote(SQLiteDatabase db, long noteId) {

        // Runs in its own transaction. Inside a caller's open transaction it nests into that one,
        // so the caller's writes stay visible and uncommitted.
        ArrayList<Long> children = new ArrayList<Long>();

        try {
            db.beginTransaction();

            Cursor children_cursor = db.query(
                    "notes_streams",
                    new String[]{"stream_id"},
                    "note_id == " + noteId + " AND notes_streams_pending_op != 2",
                    null,
                    null,
                    null,
                    null
            );

            if (children_cursor != null) {
                if (children_cursor.moveToFirst()) {
                    int streamIndex = children_cursor.getColumnIndexOrThrow("stream_id");
                    do {
                        long childStreamId = children_cursor.getLong(streamIndex);
                        // Ids of -1 are skipped. Any error is logged and the list gathered so far
                        // is returned.
                        if (childStreamId > -1) {
                            children.add(childStreamId);
                        }
                    } while (children_cursor.moveToNext());
                }
                children_cursor.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(getContext().getString(R.string.app_name),
                    "content provider caught an exception", e);
        } finally {
            db.endTransaction();
        }

        return children;
    }

    // Ids of all notes in the stream whose membership isn't pending deletion
    private ArrayList<Long> getNoteIdsForStream(SQLiteDatabase db, long streamId) {

        // The mirror of getStreamIdsForNote. It returns note ids of links not pending deletion, or
        // an empty list on error.
        ArrayList<Long> children = new ArrayList<Long>();

        try {
            db.beginTransaction();

            Cursor children_cursor = db.query(
                    "notes_streams",
                    new String[]{"note_id"},
                    "stream_id == " + streamId + " AND notes_streams_pending_op != 2",
                    null,
                    null,
                    null,
                    null
            );

            if (children_cursor != null) {
                if (children_cursor.moveToFirst()) {
                    int noteIndex = children_cursor.getColumnIndexOrThrow("note_id");
                    do {
                        long childNoteId = children_cursor.getLong(noteIndex);
                        if (childNoteId > -1) {
                            children.add(childNoteId);
                        }
                    } while (children_cursor.moveToNext());
                }
                children_cursor.close();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(getContext().getString(R.string.app_name),
                    "content provider caught an exception", e);
        } finally {
            db.endTransaction();
        }

        return children;
    }

    /**
     * Notifies the views of all notes of a change of the given kind.
     *
     * @param mineMediaType The kind of change, or null for all media kinds.
     */
    private void notifyAllChanged(String mineMediaType) {

        // Notifies the base URIs. Only observers registered on those URIs, or for their
        // descendants, are told.
        ContentResolver re = getContext().getContentResolver();

        re.notifyChange(StreamsContract.STREAMS_URI, null);
        re.notifyChange(NotesContract.ALL_NOTES_URI, null);
        re.notifyChange(NotesContract.NOTES_URI, null);
        re.notifyChange(NotesContract.NOTES_FOR_STREAM_URI, null);
        re.notifyChange(NotesContract.CONTRIBUTORS_FOR_NOTE_URI, null);

        // The category narrows which media lists refresh. For example, "image" refreshes the image
        // list and the combined media list.
        if (mineMediaType == null) {
            re.notifyChange(MediaContract.IMAGES_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.VOICE_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.ATTACHMENTS_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.MEDIA_FOR_NOTE_URI, null);
        } else if ("image".equals(mineMediaType)) {
            re.notifyChange(MediaContract.IMAGES_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.MEDIA_FOR_NOTE_URI, null);
        } else if ("audio".equals(mineMediaType) || "video".equals(mineMediaType)) {
            re.notifyChange(MediaContract.VOICE_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.MEDIA_FOR_NOTE_URI, null);
        } else if ("attachment".equals(mineMediaType)) {
            re.notifyChange(MediaContract.ATTACHMENTS_FOR_NOTE_URI, null);
            re.notifyChange(MediaContract.MEDIA_FOR_NOTE_URI, null);
        } else if ("comment".equals(mineMediaType)) {
            re.notifyChange(NotesContract.COMMENTS_URI, null);
        } else if ("checkitem".equals(mineMediaType)) {
            re.notifyChange(CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, null);
        }
    }

    /**
     * Notifies the views of a single note of a change of the given kind.
     *
     * @param parentNoteId The note that changed.
     * @param mineMediaType The kind of change, or null for all media kinds.
     */
    private void notifyNoteChanged(SQLiteDatabase db, long parentNoteId, String mineMediaType) {

        // The stream and all-notes lists always refresh, since their counts and previews may
        // depend on any note.
        ContentResolver re = getContext().getContentResolver();

        re.notifyChange(StreamsContract.STREAMS_URI, null);
        re.notifyChange(NotesContract.ALL_NOTES_URI, null);

        // A note id of -1 (not found) stops here, after the general lists.
        if (parentNoteId > -1) {

            // Refreshes the note lists of the streams that hold the note, read from the current
            // links.
            notifyNotesOfStream(db, parentNoteId);

            re.notifyChange(ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId), null);
            re.notifyChange(ContentUris.withAppendedId(NotesContract.CONTRIBUTORS_FOR_NOTE_URI, parentNoteId), null);

            // A null kind refreshes all four media lists of the note. "comment" and "checkitem"
            // refresh only their own lists.
            if (mineMediaType == null) {
                re.notifyChange(ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.VOICE_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.ATTACHMENTS_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, parentNoteId), null);
            } else if ("image".equals(mineMediaType)) {
                re.notifyChange(ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, parentNoteId), null);
            } else if ("audio".equals(mineMediaType) || "video".equals(mineMediaType)) {
                re.notifyChange(ContentUris.withAppendedId(MediaContract.VOICE_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, parentNoteId), null);
            } else if ("attachment".equals(mineMediaType)) {
                re.notifyChange(ContentUris.withAppendedId(MediaContract.ATTACHMENTS_FOR_NOTE_URI, parentNoteId), null);
                re.notifyChange(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, parentNoteId), null);
            } else if ("comment".equals(mineMediaType)) {
                re.notifyChange(ContentUris.withAppendedId(NotesContract.COMMENTS_URI, parentNoteId), null);
            } else if ("checkitem".equals(mineMediaType)) {
                re.notifyChange(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, parentNoteId), null);
            }
        }
    }

    /**
     * Notifies the views of a deleted note or comment.
     *
     * @param parentNoteId The note that changed.
     * @param mode "comment" if a comment of the note was deleted.
     * @param parentsToNotify Ids of the streams that contained the note.
     */
    private void notifyCommentChanged(long parentNoteId, String mode, ArrayList<Long> parentsToNotify) {

        // Used after deletions. Stream ids come from the caller because the links may already be
        // gone.
        final ContentResolver re = getContext().getContentResolver();

        re.notifyChange(StreamsContract.STREAMS_URI, null);
        re.notifyChange(NotesContract.ALL_NOTES_URI, null);

        if (parentNoteId > -1) {

            if (parentsToNotify != null) {
                for (Long streamId : parentsToNotify) {
                    re.notifyChange(
                            ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, streamId.longValue()),
                            null);
                }
            }

            re.notifyChange(ContentUris.withAppendedId(NotesContract.NOTES_URI, parentNoteId), null);
            re.notifyChange(ContentUris.withAppendedId(NotesContract.CONTRIBUTORS_FOR_NOTE_URI, parentNoteId), null);

            // Only "comment" refreshes the comment list. Callers pass "note" for a top-level
            // deletion.
            if ("comment".equals(mode)) {
                re.notifyChange(ContentUris.withAppendedId(NotesContract.COMMENTS_URI, parentNoteId), null);
            }
        }
    }

    /**
     * Extracts the hashtags of a note text and links them to the note, creating missing tags.
     *
     * @param db A writeable database
     * @param dbRowId The id of the note to attach tags to
     * @param dbTagname The text to inspect for hashtags
     */
    private static void addNoteTags(SQLiteDatabase db, long dbRowId, String dbTagname) {

        // Hashtags.extractHashtags supplies the tag strings. Each one is looked up by exact name
        // and inserted when missing.
        List<String> tags = Hashtags.extractHashtags(dbTagname, false);

        for (CharSequence tag : tags) {
            long tagId = findTagId(db, tag);
            // For example, "#work" on note 9: if tag "work" exists with id 3, the link (3, 9) is
            // added; otherwise a new tag row is inserted and linked.
            linkTagToNote(db, dbRowId, tagId == -1 ? insertTag(db, tag) : tagId);
        }
    }

    /** Finds a tag in the DB */
    private static long findTagId(SQLiteDatabase db, CharSequence tag) {

        // An exact, case-sensitive name match. If there are several rows, the first one is used.
        Cursor cursor = db.query(
                "tags",
                null, // all columns
                "tag == ?",
                new String[]{tag.toString()},
                null,
                null,
                null
        );

        // -1 means no row was found or no cursor came back.
        long tagId;
        if (cursor != null) {
            tagId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : -1;
            cursor.close();
        } else {
            tagId = -1;
        }

        return tagId;
    }

    /** Add a tag to the tags table */
    private static long insertTag(SQLiteDatabase db, CharSequence tag) {

        // Returns the new row id, or -1 if the insert failed.
        ContentValues newTag = new ContentValues();
        newTag.put("tag", tag.toString());

        return db.insert("tags", null, newTag);
    }

    /** Links a tag to a note */
    private static void linkTagToNote(SQLiteDatabase db, long noteId, long tagId) {

        // Adds the link with no duplicate check, so the same hashtag twice in a text can produce
        // two links.
        ContentValues noteTag = new ContentValues(2);
        noteTag.put("tag_id", tagId);
        noteTag.put("note_id", noteId);

        db.insert("notes_tags", null, noteTag);
    }

    /**
     * Deletes the top level notes of other users that are no longer in any stream that isn't
     * pending deletion.
     *
     * @param db A writeable database
     */
    private void deleteOrphanNotes(SQLiteDatabase db) {

        // The owner id to keep comes from the registered account or, failing that, from the stored
        // last user id.
        AccountPrefs prefs = AccountPrefs.from(getContext());
        long lastUserId = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getLong("preferences_last_user_id", -1L);

        // notes owned by neither the current user nor the local user
        String notUser = prefs.isRegistered()
                ? "owner_id != " + prefs.userId + " AND owner_id != -1"
                : lastUserId != -1L ? "owner_id != " + lastUserId + " AND owner_id != -1" : "owner_id != -1";

        // For a registered user 42, the clause is "owner_id != 42 AND owner_id != -1", so the
        // current user's notes and the local user's notes (owner -1) are kept.
        try {
            db.beginTransaction();

            // Top-level notes of other users that appear in no link to a stream not pending
            // deletion.
            Cursor c = db.rawQuery("SELECT _id FROM notes WHERE " + notUser
                    + " AND parent_id == -1 AND _id NOT IN (SELECT notes_streams.note_id FROM notes_streams INNER JOIN streams ON notes_streams.stream_id == streams._id WHERE streams.stream_pending_op != 2)",
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    int idIndex = c.getColumnIndexOrThrow("_id");
                    do {
                        // Deleted one at a time by id while the cursor is read, inside the same
                        // transaction.
                        db.delete("notes", "_id == " + c.getLong(idIndex), null);
                    } while (c.moveToNext());
                }
                c.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Local id of a stream given its api id, or -1
    private long findStreamIdByApiId(SQLiteDatabase db, String apiId) {

        // Returns the first match, or -1.
        Cursor c = db.query("streams", new String[]{"_id"}, "stream_api_id == ?", new String[]{apiId},
                null, null, null);

        long streamId;
        if (c != null) {
            streamId = c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
            c.close();
        } else {
            streamId = -1;
        }

        return streamId;
    }

    // Local id of a media item given its api id, or -1
    private long findMediaIdByApiId(SQLiteDatabase db, String apiId) {

        // Only _id is read from the projection. -1 means no media has this server id.
        Cursor c = db.query("media", mediaProjection, "media.media_api_id == ?", new String[]{apiId},
                null, null, null);

        long mediaId;
        if (c != null) {
            mediaId = c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
            c.close();
        } else {
            mediaId = -1;
        }

        return mediaId;
    }

    // Local id of a note given its node id, or -1
    private long findNoteIdByNodeId(SQLiteDatabase db, String nodeId) {

        // Unsynced notes all carry node id "-1", so looking up "-1" returns the first such note.
        Cursor c = db.query("notes", noteIdProjection, "nodeid == ?", new String[]{nodeId},
                null, null, null);

        long noteId;
        if (c != null) {
            noteId = c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
            c.close();
        } else {
            noteId = -1;
        }

        return noteId;
    }

    // Mime type of a media item, or null
    private String getMediaMimeType(SQLiteDatabase db, long mediaId) {

        // Null when the row is missing or the column is NULL.
        String mimeType = null;

        Cursor c = db.query("media", new String[]{"media_mime_type"}, "_id == " + mediaId,
                null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                mimeType = c.getString(c.getColumnIndex("media_mime_type"));
            }
            c.close();
        }

        return mimeType;
    }

    // Unlinks all tags from the note and deletes tags no longer used by any note
    private void deleteNoteTags(SQLiteDatabase db, long noteInstanceId) {

        // Collects the note's tag ids first, because the links are deleted before each tag is
        // checked for other uses.
        Cursor c = db.query("notes_tags", null, "note_id == " + noteInstanceId, null, null, null, null);

        ArrayList<Long> tagIds = new ArrayList<Long>();

        if (c != null) {
            if (c.moveToFirst()) {
                int tagIndex = c.getColumnIndex("tag_id");
                do {
                    tagIds.add(c.getLong(tagIndex));
                } while (c.moveToNext());
            }
            c.close();
        }

        // Removes every link of the note at once.
        db.delete("notes_tags", "note_id == " + noteInstanceId, null);

        for (Long testTagId : tagIds) {

            long tagId = testTagId;

            // For example, if note 4 had tags 10 and 11 and only note 9 still links tag 11, tag 10
            // is deleted and tag 11 is kept.
            Cursor tagCursor = db.query("notes_tags", null, "tag_id == " + tagId, null, null, null, null);

            if (tagCursor != null) {
                // no note uses this tag anymore
                if (!tagCursor.moveToFirst()) {
                    db.delete("tags", "_id == " + tagId, null);
                }
                tagCursor.close();
            }
        }
    }

    /**
     * Fills in the defaults of a new check item.
     *
     * @param incomingValues The values of the new check item
     * @return The same values, completed.
     */
    private ContentValues fillCheckItemDefaults(ContentValues incomingValues) {

        // created and modified share one timestamp when both are missing.
        long timeInMillis = System.currentTimeMillis();

        if (!incomingValues.containsKey("created")) {
            incomingValues.put("created", timeInMillis);
        }
        if (!incomingValues.containsKey("modified")) {
            incomingValues.put("modified", timeInMillis);
        }
        // If either owner or owner_id is missing, both are overwritten, so a caller cannot pass
        // just one of them.
        if (!incomingValues.containsKey("owner") || !incomingValues.containsKey("owner_id")) {

            AccountPrefs prefs = AccountPrefs.from(getContext());

            if (prefs.isRegistered()) {
                incomingValues.put("owner", prefs.username);
                incomingValues.put("owner_id", prefs.userId);
            } else {
                // the local user
                incomingValues.put("owner", getContext().getString(R.string.user_name_me));
                incomingValues.put("owner_id", -1L);
            }
        }

        return incomingValues;
    }

    /**
     * Fills in the defaults of a new note.
     *
     * @param incomingValues The values of the new note
     * @return The same values, completed.
     */
    private ContentValues fillNoteDefaults(ContentValues incomingValues) {

        // Fills the caller's copy in place and returns the same object.
        long timeInMillis = System.currentTimeMillis();

        // Node id "-1" marks a note never synced; isNoteSynced and the delete paths rely on it.
        if (!incomingValues.containsKey("nodeid")) {
            incomingValues.put("nodeid", "-1");
        }
        if (!incomingValues.containsKey("parent_id")) {
            incomingValues.put("parent_id", -1L);
        }
        // Both owner fields are replaced when either is missing. Unregistered use gets owner id -1
        // and the localized "me" name.
        if (!incomingValues.containsKey("owner") || !incomingValues.containsKey("owner_id")) {

            AccountPrefs prefs = AccountPrefs.from(getContext());

            if (prefs.isRegistered()) {
                incomingValues.put("owner", prefs.username);
                incomingValues.put("owner_id", prefs.userId);
            } else {
                // the local user
                incomingValues.put("owner", getContext().getString(R.string.user_name_me));
                incomingValues.put("owner_id", -1L);
            }
        }
        if (!incomingValues.containsKey("timestamp")) {
            incomingValues.put("timestamp", timeInMillis);
        }
        if (!incomingValues.containsKey("created")) {
            incomingValues.put("created", timeInMillis);
        }
        if (!incomingValues.containsKey("reminder")) {
            incomingValues.put("reminder", 0L);
        }
        if (!incomingValues.containsKey("text")) {
            incomingValues.put("text", "");
        }
        if (!incomingValues.containsKey("note_mode")) {
            incomingValues.put("note_mode", "");
        }

        // labels, depth, display_order, short_text, hashcodes, photo, photo_src, photo_revision
        // and child_count always end up with the blank values put below, whatever the caller
        // passed. sharekey, shareURL and publicURL keep the caller's values.
        incomingValues.remove("labels");
        incomingValues.remove("depth");
        incomingValues.remove("display_order");
        incomingValues.remove("short_text");
        incomingValues.remove("hashcodes");
        incomingValues.remove("photo");
        incomingValues.remove("photo_src");
        if (!incomingValues.containsKey("photo_revision")) {
            incomingValues.remove("photo_revision");
        }
        if (!incomingValues.containsKey("child_count")) {
            incomingValues.remove("child_count");
        }
        if (!incomingValues.containsKey("sharekey")) {
            incomingValues.remove("sharekey");
        }
        if (!incomingValues.containsKey("shareURL")) {
            incomingValues.remove("shareURL");
        }
        if (!incomingValues.containsKey("publicURL")) {
            incomingValues.remove("publicURL");
        }

        // init with blank values
        incomingValues.put("labels", "");
        incomingValues.put("depth", 0);
        incomingValues.put("display_order", 0);
        incomingValues.put("short_text", "");
        incomingValues.put("hashcodes", "");
        incomingValues.put("photo", "");
        incomingValues.put("photo_src", "");
        incomingValues.put("photo_revision", 0);
        incomingValues.put("child_count", 0);

        return incomingValues;
    }

    /**
     * Fills in the defaults of a new stream.
     *
     * @param incomingValues The values of the new stream
     * @return The same values, completed.
     */
    private ContentValues fillStreamDefaults(Context context, ContentValues incomingValues) {

        // Fills the caller's copy in place and returns it.
        long timeInMillis = System.currentTimeMillis();

        if (!incomingValues.containsKey("stream_api_id")) {
            // Stream api id "-1" marks a stream never synced; isStreamPendingSync tests for it.
            incomingValues.put("stream_api_id", "-1");
        }
        if (!incomingValues.containsKey("stream_name")) {
            incomingValues.put("stream_name", "");
        }
        if (!incomingValues.containsKey("stream_description")) {
            incomingValues.put("stream_description", "");
        }
        if (!incomingValues.containsKey("stream_created_at")) {
            incomingValues.put("stream_created_at", timeInMillis);
        }
        if (!incomingValues.containsKey("stream_modified_at")) {
            incomingValues.put("stream_modified_at", timeInMillis);
        }
        if (!incomingValues.containsKey("stream_color_code")) {
            // Only when no color was given does pickLeastUsedColor run its count queries.
            incomingValues.put("stream_color_code", pickLeastUsedColor());
        }

        return incomingValues;
    }

    // Deletes all media of the note through the silent media URI
    private void deleteNoteMedia(SQLiteDatabase db, long noteInstanceId) {

        // Collects the media ids first and closes the cursor, because each delete below removes
        // link rows from the same table.
        Cursor endPointCursor = db.query("media_notes", mediaNoteProjection, "note_id == " + noteInstanceId,
                null, null, null, null);

        ArrayList<Long> mediaToDelete;

        if (endPointCursor != null) {
            if (endPointCursor.moveToFirst()) {
                mediaToDelete = new ArrayList<Long>(endPointCursor.getCount());
                do {
                    mediaToDelete.add(endPointCursor.getLong(endPointCursor.getColumnIndex("media_id")));
                } while (endPointCursor.moveToNext());
            } else {
                mediaToDelete = null;
            }
            endPointCursor.close();
        } else {
            mediaToDelete = null;
        }

        if (mediaToDelete != null) {
            for (Long id : mediaToDelete) {
                // Each id goes through the silent media URI into this provider's delete. The files
                // and rows are removed outright and the parent note is notified.
                getContext().getContentResolver().delete(
                        ContentUris.withAppendedId(MediaContract.MEDIA_SILENT_URI, id.longValue()),
                        null,
                        null);
            }
        }
    }

    /**
     * Removes every stream link of the note, including pending ones, with no mark for sync.
     */
    private void deleteNoteStreams(SQLiteDatabase db, long noteInstanceId) {
        db.delete("notes_streams", "note_id == " + noteInstanceId, null);
    }

    /**
     * Removes every check item of the note outright, with no mark for sync.
     */
    private void deleteNoteCheckItems(SQLiteDatabase db, long noteInstanceId) {
        db.delete("checkitems", "parent_id == " + noteInstanceId, null);
    }

    // True unless the stream exists with an api id of "-1" (never synced)
    private boolean isStreamPendingSync(SQLiteDatabase db, long streamId) {

        // A missing row also counts as true, so the caller takes the marking path and its update
        // matches nothing.
        Cursor c = db.query("streams", new String[]{"stream_api_id"}, "_id == " + streamId,
                null, null, null, null);

        boolean isSynced;
        if (c != null) {
            isSynced = !c.moveToFirst() || !"-1".equals(c.getString(c.getColumnIndex("stream_api_id")));
            c.close();
        } else {
            isSynced = true;
        }

        return isSynced;
    }

    // True if the note-stream relationship exists and has no pending operation
    private boolean isNoteInStreamSynced(SQLiteDatabase db, long streamInstanceId, long noteId) {

        // Unlike the other sync checks, a missing link counts as false, as does any pending-op
        // other than 0.
        Cursor c = db.query("notes_streams", new String[]{"notes_streams_pending_op"},
                "stream_id == " + streamInstanceId + " AND note_id == " + noteId, null, null, null, null);

        boolean isSynced;
        if (c != null) {
            isSynced = c.moveToFirst() && c.getInt(c.getColumnIndex("notes_streams_pending_op")) == 0;
            c.close();
        } else {
            isSynced = false;
        }

        return isSynced;
    }

    // True unless the note exists with a node id of "-1" (never synced)
    private boolean isNoteSynced(SQLiteDatabase db, long noteId) {

        // A missing note counts as synced, so the caller's marking update simply matches no row.
        Cursor c = db.query("notes", new String[]{"nodeid"}, "_id == " + noteId,
                null, null, null, null);

        boolean isSynced;
        if (c != null) {
            isSynced = !c.moveToFirst() || !"-1".equals(c.getString(c.getColumnIndex("nodeid")));
            c.close();
        } else {
            isSynced = true;
        }

        return isSynced;
    }

    // True unless the media item exists with an api id of "-1" (never synced)
    private boolean isMediaSynced(SQLiteDatabase db, long mediaId) {

        // A missing media row counts as synced, like the note check.
        Cursor c = db.query("media", new String[]{"media_api_id"}, "_id == " + mediaId,
                null, null, null, null);

        boolean isSynced;
        if (c != null) {
            isSynced = !c.moveToFirst() || !"-1".equals(c.getString(c.getColumnIndex("media_api_id")));
            c.close();
        } else {
            isSynced = true;
        }

        return isSynced;
    }

    // True unless the check item exists with an api id of "-1" (never synced)
    private boolean isCheckItemSynced(SQLiteDatabase db, long checkItemId) {

        // A missing check item counts as synced, like the note check.
        Cursor c = db.query("checkitems", new String[]{"api_id"}, "_id == " + checkItemId,
                null, null, null, null);

        boolean isSynced;
        if (c != null) {
            isSynced = !c.moveToFirst() || !"-1".equals(c.getString(c.getColumnIndex("api_id")));
            c.close();
        } else {
            isSynced = true;
        }

        return isSynced;
    }

    // Parent id of a note (-1 for top level notes), or -1
    private long getParentNoteId(SQLiteDatabase db, long incomingNoteId) {

        // -1 is returned both for a top-level note and for an id with no row, and callers treat
        // both the same.
        Cursor c = db.query("notes", new String[]{"parent_id"}, "_id == " + incomingNoteId,
                null, null, null, null);

        long noteID;
        if (c != null) {
            noteID = c.moveToFirst() ? c.getLong(c.getColumnIndex("parent_id")) : -1;
            c.close();
        } else {
            noteID = -1;
        }

        return noteID;
    }

    // Id of the note a media item belongs to, or -1
    private long getNoteIdForMedia(SQLiteDatabase db, long incomingMediaId) {

        // Reads the first link row, or returns -1 for media with no link.
        Cursor c = db.query("media_notes", new String[]{"note_id"}, "media_id == " + incomingMediaId,
                null, null, null, null);

        long noteId;
        if (c != null) {
            noteId = c.moveToFirst() ? c.getLong(c.getColumnIndex("note_id")) : -1;
            c.close();
        } else {
            noteId = -1;
        }

        return noteId;
    }

    // Id of the note a check item belongs to, or -1
    private long getCheckItemParentId(SQLiteDatabase db, long incomingCheckItemsId) {

        // -1 means no check item with this id.
        Cursor c = db.query("checkitems", new String[]{"parent_id"}, "_id == " + incomingCheckItemsId,
                null, null, null, null);

        long checkItemParentId;
        if (c != null) {
            checkItemParentId = c.moveToFirst() ? c.getLong(c.getColumnIndex("parent_id")) : -1;
            c.close();
        } else {
            checkItemParentId = -1;
        }

        return checkItemParentId;
    }

    // Id of the note a check item belongs to, given the check item's api id, or -1
    private long getCheckItemParentByApiId(SQLiteDatabase db, String incomingCheckItemsApiId) {

        // The api id is bound as an argument, so it needs no escaping. The first match is used.
        Cursor c = db.query("checkitems", new String[]{"parent_id"}, "api_id == ?",
                new String[]{incomingCheckItemsApiId}, null, null, null);

        long checkItemParentId;
        if (c != null) {
            checkItemParentId = c.moveToFirst() ? c.getLong(c.getColumnIndex("parent_id")) : -1;
            c.close();
        } else {
            checkItemParentId = -1;
        }

        return checkItemParentId;
    }

    // Deletes the files of a media item
    private int deleteMediaFiles(SQLiteDatabase db, long mediaInstanceId) {

        // Deletes the files of one media row, found by its local id.
        Cursor endPointCursor = db.query("media", mediaFileProjection, "_id == " + mediaInstanceId,
                null, null, null, null);

        if (endPointCursor != null) {
            if (endPointCursor.moveToFirst()) {
                deleteMediaFilesFromCursor(endPointCursor);
            }
            endPointCursor.close();
        }

        // Returns 0 whether or not files were deleted.
        return 0;
    }

    // Deletes the thumbnail, medium, large and original files of the current row
    private int deleteMediaFilesFromCursor(Cursor endPointCursor) {

        // Reads the row the cursor is on, so the caller must position it first. For example, a row
        // whose thumbnail and original files exist yields 2.
        int count = 0;

        if (endPointCursor != null) {

            String thumbFileName = endPointCursor.getString(
                    endPointCursor.getColumnIndex("image_thumb"));
            if (thumbFileName != null && thumbFileName.length() > 0) {
                File thumbImageFile = new File(thumbFileName);
                if (thumbImageFile.exists()) {
                    logInfo("deleting " + thumbImageFile.getPath());
                    // The count is raised after calling delete on a file that existed, whatever
                    // delete returned.
                    thumbImageFile.delete();
                    count = 1;
                }
            }

            String mediumFileName = endPointCursor.getString(
                    endPointCursor.getColumnIndex("image_medium"));
            if (mediumFileName != null && mediumFileName.length() > 0) {
                File mediumImageFile = new File(mediumFileName);
                if (mediumImageFile.exists()) {
                    logInfo("deleting " + mediumImageFile.getPath());
                    mediumImageFile.delete();
                    ++count;
                }
            }

            String largeFileName = endPointCursor.getString(
                    endPointCursor.getColumnIndex("image_large"));
            if (largeFileName != null && largeFileName.length() > 0) {
                File largeImageFile = new File(largeFileName);
                if (largeImageFile.exists()) {
                    logInfo("deleting " + largeImageFile.getPath());
                    largeImageFile.delete();
                    ++count;
                }
            }

            String origFileName = endPointCursor.getString(
                    endPointCursor.getColumnIndex("media_original"));
            if (origFileName != null && origFileName.length() > 0) {
                File origImageFile = new File(origFileName);
                if (origImageFile.exists()) {
                    logInfo("deleting " + origImageFile.getPath());
                    origImageFile.delete();
                    ++count;
                }
            }
        }

        return count;
    }

    // Picks the base color used by the fewest streams that aren't pending deletion
    private String pickLeastUsedColor() {

        // One count per color "base_0" to "base_5", each ignoring streams pending deletion.
        int[] colors = new int[6];

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            int mLeastCommon = 0;

            for (int i = 0; i < colors.length; i++) {

                // COUNT(*) always yields one row, so each loop body runs once per color.
                Cursor incomingCursor = db.query("streams", new String[]{"COUNT(*)"},
                        "stream_color_code == ? AND stream_pending_op != 2",
                        new String[]{"base_" + Integer.toString(i)},
                        null, null, null);

                if (incomingCursor != null) {
                    if (incomingCursor.moveToFirst()) {
                        do {
                            colors[i] = incomingCursor.getInt(0);

                            // this color is less common than the current choice
                            if (i > 0 && colors[i] < colors[mLeastCommon]) {
                                mLeastCommon = i;
                            }
                        } while (incomingCursor.moveToNext());
                    }
                    incomingCursor.close();
                }
            }

            db.setTransactionSuccessful();

            // The finally block still ends the read transaction before this value reaches the
            // caller.
            return "base_" + Integer.toString(mLeastCommon);
        } catch (Exception e) {
            Log.e(getContext().getString(R.string.app_name),
                    "content provider caught an exception", e);
        } finally {
            db.endTransaction();
        }

        // Reached only when a query threw and the error was logged.
        return "base_0";
    }

    /**
     * Schedules a reminder for a given note.
     *
     * @param noteId The id of the note in question.
     * @param scheduledDate The time in milliseconds of the reminder.
     */
    private void scheduleReminder(long noteId, long scheduledDate) {
        // Schedules without cancelling any stored reminder first.
        scheduleReminderOrCancel(noteId, scheduledDate, false);
    }

    private void scheduleReminderOrCancel(long noteId, long scheduledDate, boolean cancel) {

        // A negative note id does nothing.
        if (noteId >= 0) {

            Uri note = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);

            long currentDate = System.currentTimeMillis();

            // cancel the stored reminder if it is still in the future
            if (cancel) {

                long scheduledDateStored;

                // Reads through this provider's own note URI, so the stored reminder is seen even
                // inside an open transaction.
                Cursor queried = getContext().getContentResolver().query(
                        note,
                        reminderProjection,
                        null,
                        null,
                        null
                );

                if (queried != null) {
                    scheduledDateStored = queried.moveToFirst()
                            ? queried.getLong(queried.getColumnIndex("reminder")) : 0;
                    queried.close();
                } else {
                    scheduledDateStored = 0;
                }

                // A stored time in the past or 0 needs no cancel.
                if (scheduledDateStored > currentDate) {
                    ReminderService.cancelReminder(getContext(), note);
                }
            }

            // only schedule reminders in the future
            if (scheduledDate > currentDate) {
                ReminderService.setReminder(getContext(), note, scheduledDate);
            }
        }
    }

    /**
     * Cancels the reminder of a given note.
     *
     * @param noteId The id of the note in question.
     */
    private void cancelReminder(long noteId) {
        // A negative time tells cancelReminderAt to read the stored reminder from the note.
        cancelReminderAt(noteId, -1);
    }

    /**
     * Cancels the reminder of a given note if it is in the future.
     *
     * @param noteId The id of the note in question.
     * @param scheduledAt The reminder time, or a negative value to read it from the note.
     */
    private void cancelReminderAt(long noteId, long scheduledAt) {

        // A negative note id does nothing.
        if (noteId < 0) {
            return;
        }

        Uri note = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);

        // Only a negative time triggers the read. The wipe passes the time it already has.
        if (scheduledAt < 0) {

            Cursor queried = getContext().getContentResolver().query(
                    note,
                    reminderProjection,
                    null,
                    null,
                    null
            );

            if (queried != null) {
                if (queried.moveToFirst()) {
                    scheduledAt = queried.getLong(queried.getColumnIndex("reminder"));
                }
                queried.close();
            }
        }

        // Past and zero times need no cancel.
        if (scheduledAt > System.currentTimeMillis()) {
            ReminderService.cancelReminder(getContext(), note);
        }
    }

    /**
     * Removes the home screen shortcut of a given note.
     *
     * @param noteId The id of the note in question.
     */
    private void broadcastShortcutRemoval(long noteId) {
        // Null text makes removeShortcut read the note's text itself.
        removeShortcut(noteId, null);
    }

    /**
     * Removes the home screen shortcut of a given note.
     *
     * @param noteId The id of the note in question.
     * @param text The note text, or null to read it from the note.
     */
    private void removeShortcut(long noteId, String text) {

        // A negative note id does nothing.
        if (noteId < 0) {
            return;
        }

        Uri note = ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId);

        String noteText = text;

        if (noteText == null) {

            // The text is read through the note URI when the caller did not pass it.
            Cursor queried = getContext().getContentResolver().query(
                    note,
                    reminderProjection,
                    null,
                    null,
                    null
            );

            if (queried != null) {
                if (queried.moveToFirst()) {
                    noteText = queried.getString(queried.getColumnIndex("text"));
                }
                queried.close();
            }
        }

        // the shortcut is identified by its title and intent
        String label = NoteTextUtils.getNoteTitle(getContext(), noteText);

        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, note);
        // The flags are part of the intent that identifies the shortcut, so they must match the
        // ones used when it was pinned.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The removal is sent as a broadcast, so only launchers that handle this action react.
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getContext(),
                        R.drawable.ic_shortcut_pinned_note
                )
        );

        getContext().sendBroadcast(intent);
    }

    /**
     * Writes under the app-name tag set in onCreate.
     */
    private void logInfo(String message) {
        Log.i(logTag, message);
    }

}
