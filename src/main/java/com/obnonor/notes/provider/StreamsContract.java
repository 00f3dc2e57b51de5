package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing streams.
 */
public final class StreamsContract implements BaseColumns {

    /** URI to streams. */
    public static final Uri STREAMS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/streams");

    /**
     * Silent counterpart of STREAMS_URI at its own path. The comment on NOTES_SILENT_URI describes
     * silent URIs as sending no change notification.
     */
    public static final Uri STREAMS_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/streams_silent");

    /** URI to a particular stream based on its API ID. */
    public static final Uri STREAM_API_ID_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/stream_api_id");

    /**
     * Silent counterpart of STREAM_API_ID_URI, in the same way as STREAMS_SILENT_URI above.
     */
    public static final Uri STREAM_API_ID_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/stream_api_id_silent");

    /** URI to all streams for a given note. */
    public static final Uri STREAMS_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/streams_for_note");

    /** URI to streams, including deleted streams. */
    public static final Uri STREAMS_SHOW_DELETED_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/streams_show_deleted");


    /** URI to streams and their display positions. */
    public static final Uri STREAM_POSITIONS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/stream_positions");

}
