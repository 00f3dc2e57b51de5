package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing notes with tags.
 */
public final class NotesTagsContract implements BaseColumns {

    /** URI to notes with tags. */
    public static final Uri NOTES_TAGS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_tags");

}
