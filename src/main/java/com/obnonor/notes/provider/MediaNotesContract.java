package com.obnonor.notes.provider;

import android.net.Uri;

/**
 * URI for getting media along with their notes.
 */
public final class MediaNotesContract {

    /** URI to media along with any notes that they belong to. */
    public static final Uri MEDIA_NOTES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/media_notes");

}
