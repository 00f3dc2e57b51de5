package com.obnonor.notes.provider;

import android.net.Uri;

/**
 * Database contract specific to wiping the database.
 */
public final class WipeContract {

    /** URI to wipe the database. */
    public static final Uri WIPE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/wipe");

}
