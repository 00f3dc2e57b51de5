package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing tags.
 */
public final class TagsContract implements BaseColumns {

    /** URI to tags for notes. */
    public static final Uri TAGS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/tags");

    /** URI to tags for a given note. */
    public static final Uri TAGS_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/tags_for_note");

    /** URI to tags for a given stream. */
    public static final Uri TAGS_FOR_STREAM_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/tags_for_stream");

}
