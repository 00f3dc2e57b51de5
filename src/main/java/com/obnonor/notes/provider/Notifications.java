/*
 * Contract for the notifications provider: its authority, table path and content URI, the column
 * names, and the int codes stored in the STATE column; NotificationsProvider builds its URI
 * matcher from PROVIDER and PATH_NOTIFICATIONS.
 */
package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Notifications table definition
 */
public final class Notifications implements BaseColumns {
    public static final String PROVIDER =
            "com.obnonor.notes.provider.Notifications";
    public static final String SCHEME = "content://";
    public static final String PATH_NOTIFICATIONS = "notifications";
    public static final Uri CONTENT_URI =
            Uri.parse(SCHEME + PROVIDER + "/" + PATH_NOTIFICATIONS);

    public static final String IDENTIFIER = "identifier";

    public static final String STATE = "state";
    public static final int STATE_UNSEEN = 0;
    public static final int STATE_SHOWN = 1;
    public static final int STATE_DISMISSED = 2;
    public static final int STATE_CLICKED = 3;
}
