package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database contract for note activities.
 */
public final class ActivitiesContract implements BaseColumns {

    /** URI to activities. */
    public static final Uri ACTIVITIES_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/activities");

    /** URI to joined activities. */
    public static final Uri ACTIVITIES_JOINED_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/activities_joined");

}
