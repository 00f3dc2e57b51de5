package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing notes.
 */
public final class NotesContract implements BaseColumns {

    /** URI to notes. */
    public static final Uri NOTES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes");

    /** URI to notes with tags. */
    public static final Uri NOTES_AND_TAGS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_and_tags");

    /** URI to all notes. */
    public static final Uri ALL_NOTES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes/all_notes");

    /** URI to get comments to notes. */
    public static final Uri COMMENTS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/comments");

    /** URI to notes, including deleted. */
    public static final Uri NOTES_SHOW_DELETED_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_show_deleted");

    /** URI to notes (silent - no change notification). */
    public static final Uri NOTES_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_silent");

    /** URI to notes, by note node ID. */
    public static final Uri NOTES_NODEID_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_nodeid");

    /** URI to notes, by note node ID, silently. */
    public static final Uri NOTES_NODEID_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_nodeid_silent");

    /** URI to notes with an image. */
    public static final Uri NOTES_WITH_IMAGES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_with_images");

    /** URI to add media for a given note. */
    public static final Uri ADD_MEDIA_FOR_NOTE_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/add_media_for_note");

    /** URI to add media for a given note (silently). */
    public static final Uri ADD_MEDIA_FOR_NOTE_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/add_media_for_note_silent");

    /** URI to add a check item for the given note. */
    public static final Uri ADD_CHECKITEM_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/add_checkitem_for_note");

    /** URI to add a check item for the given note (silently). */
    public static final Uri ADD_CHECKITEM_FOR_NOTE_SILENT_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/add_checkitem_for_note_silent");

    /** URI to get notes for a stream. */
    public static final Uri NOTES_FOR_STREAM_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/notes_for_stream");

    /** URI to get contributors for a given note. */
    public static final Uri CONTRIBUTORS_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/contributors_for_note");

    /**
     * Get the corresponding sort order for the note sort key.
     * @param noteSortOrderKey Key for note sort order
     * @return Corresponding sort order string
     */
    public static final String getSortOrder(String noteSortOrderKey) {
        // Returns an ORDER BY fragment qualified with the notes table, so queries using it must
        // refer to that table as notes. Keys must match exactly, and any other key falls back to
        // notes.timestamp DESC, the same as the modified-descending key. A null key throws
        // NullPointerException, since equals is called on it. The alpha sorts use COLLATE NOCASE,
        // so "apple" sorts before "Banana" regardless of case.
        return (noteSortOrderKey.equals("noteprefs_sort_order_created_desc"))
            ? "notes.created DESC"
            : (noteSortOrderKey.equals("noteprefs_sort_order_created_asc"))
                ? "notes.created ASC"
                : (noteSortOrderKey.equals("noteprefs_sort_order_modified_desc"))
                    ? "notes.timestamp DESC"
                    : (noteSortOrderKey.equals("noteprefs_sort_order_modified_asc"))
                        ? "notes.timestamp ASC"
                        : (noteSortOrderKey.equals("noteprefs_sort_order_alpha_asc"))
                            ? "notes.text COLLATE NOCASE ASC"
                            : (noteSortOrderKey.equals("noteprefs_sort_order_alpha_desc"))
                                ? "notes.text COLLATE NOCASE DESC"
                                : "notes.timestamp DESC";
    }

}
