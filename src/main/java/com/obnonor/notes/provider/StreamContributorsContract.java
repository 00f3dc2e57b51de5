package com.obnonor.notes.provider;

import android.net.Uri;

/**
 * Methods and URIs for getting stream and contributor information.
 */
public final class StreamContributorsContract {

    /** URI to stream contributors. */
    public static final Uri STREAM_CONTRIBUTORS_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/stream_contributors");

    /** URI to joined stream contributors. */
    public static final Uri STREAM_CONTRIBUTORS_JOINED_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/stream_contributors_joined");

}
