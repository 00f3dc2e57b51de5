package com.obnonor.notes.provider;

import android.net.Uri;

/**
 * Methods and URIs for getting stream and note information.
 */
public final class NoteStreamsContract {

    /** URI to note streams. */
    public static final Uri NOTE_STREAMS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_streams");

    /** URI to note streams, silently. */
    public static final Uri NOTE_STREAMS_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_streams_silent");

    /** URI to notes along with their streams. */
    public static final Uri NOTES_AND_STREAMS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_and_streams");

}
