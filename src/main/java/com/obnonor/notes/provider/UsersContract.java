package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Database contract for users.
 */
public final class UsersContract implements BaseColumns {

    /** URI to users. */
    public static final Uri USERS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/users");

}
