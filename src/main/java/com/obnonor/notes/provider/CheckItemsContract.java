package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing check items.
 */
public final class CheckItemsContract implements BaseColumns {

    /** URI to check items. */
    public static final Uri CHECKITEMS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitems");

    /** URI to check items (silently). */
    public static final Uri CHECKITEM_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitem_silent");

    /** URI to a specific check item, by API ID. */
    public static final Uri CHECKITEM_BY_API_ID_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitem_by_api_id");

    /** URI to a specific check item, by API, silently. */
    public static final Uri CHECKITEM_BY_API_ID_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitem_by_api_id_silent");

    /** URI to check items in a note. */
    public static final Uri CHECKITEMS_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitems_for_note");

    /** URI to swap the position of 2 check items. */
    public static final Uri CHECKITEMS_SWAP_POSITION_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/checkitems_swap_position");

    /**
     * Find the midpoint between two position values.
     * @param position1 First position
     * @param position2 Second position
     * @return Midpoint between these two positions
     */
    public static long midpoint(long position1, long position2) {
        // This averages without overflow by adding the shared bits to half the differing bits,
        // rounding down. For example, 4 and 10 give 0 + (14 >> 1) = 7.
        long midpoint = (position1 & position2) + ((position1 ^ position2) >> 1);
        // The midpoint must lie strictly between the first and the second position
        if (midpoint <= position1
            || midpoint >= position2) {
            throw new UnknownError("Couldn't find midpoint of positions: "
                    + position1 + ", " + midpoint + ", " + position2);
        }
        return midpoint;
    }

}
