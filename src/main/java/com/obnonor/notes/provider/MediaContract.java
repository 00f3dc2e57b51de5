package com.obnonor.notes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Methods and URIs for accessing medias.
 */
public final class MediaContract implements BaseColumns {

    /** URI to medias. */
    public static final Uri MEDIA_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/media");

    /** URI to medias (silent). */
    public static final Uri MEDIA_SILENT_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/media_silent");

    /** URI to medias (Free version). */
    public static final Uri MEDIA_FREE_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/media_free");

    /** URI to medias (Pro version). */
    public static final Uri MEDIA_PRO_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/media_pro");

    /** URI to medias (using API ID). */
    public static final Uri MEDIA_API_ID_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/media_api_id");

    /** URI to the parent note of a media. */
    public static final Uri PARENT_NOTE_OF_MEDIA_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/parent_note_of_media");

    /** URI to medias with their owner. */
    public static final Uri MEDIA_WITH_OWNER_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/media_with_owner");

    /** URI to images for a given note. */
    public static final Uri IMAGES_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/images_for_note");

    /** URI to voice for a given note. */
    public static final Uri VOICE_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/voice_for_note");

    /** URI to attachments for a given note. */
    public static final Uri ATTACHMENTS_FOR_NOTE_URI =
        Uri.parse("content://com.obnonor.notes.provider.NotePad/attachments_for_note");

    /** URI to media for a given note. */
    public static final Uri MEDIA_FOR_NOTE_URI =
            Uri.parse("content://com.obnonor.notes.provider.NotePad/media_for_note");

    /**
     * These codes line up with getMediaCategory: 1 is image, 2 audio, 3 video, 4 attachment, and 0
     * unknown (null).
     */
    public static final int MEDIA_TYPE_CODE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_CODE_IMAGE = 1;
    public static final int MEDIA_TYPE_CODE_AUDIO = 2;
    public static final int MEDIA_TYPE_CODE_VIDEO = 3;
    public static final int MEDIA_TYPE_CODE_ATTACHMENT = 4;

    /** All possible mime types for non-text attachments. */
    public static final String[] MIME_TYPES = new String[]{
        "image/jpeg",
        "image/png",
        "application/pdf",
        "application/msword",
        "application/vnd.ms-word",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/msexcel",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/mspowerpoint",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    };

    /**
     * Get the corresponding integer code for a given mime type.
     * @param mimeType Mime type to get code for
     * @return Integer code for mime type
     */
    public static int getMediaTypeCode(String mimeType) {
        // A null or unmatched type yields MEDIA_TYPE_CODE_UNKNOWN. Matching is case-sensitive, so
        // "Image/png" is unmatched.
        if (mimeType != null) {
            if ((mimeType.startsWith("image/"))) {
                return MediaContract.MEDIA_TYPE_CODE_IMAGE;
            }
            // The application/ogg test must stay ahead of the general application/ check, or Ogg
            // audio would count as an attachment.
            if ((mimeType.startsWith("audio/"))|| (mimeType.equals("application/ogg"))) {
                return MediaContract.MEDIA_TYPE_CODE_AUDIO;
            }
            if ((mimeType.startsWith("video/"))) {
                return MediaContract.MEDIA_TYPE_CODE_VIDEO;
            }
            if ((mimeType.startsWith("application/") || (mimeType.startsWith("text/")))) {
                return MediaContract.MEDIA_TYPE_CODE_ATTACHMENT;
            }
        }
        return MediaContract.MEDIA_TYPE_CODE_UNKNOWN;
    }

    /**
     * Get the category (image, audio, video or attachment) for the given mime type.
     * @param mimeType Mime type to get category for
     * @return Category for mime type, or null if it is unknown
     */
    public static String getMediaCategory(String mimeType) {
        // Same tests in the same order as getMediaTypeCode; change both together so code and
        // category keep agreeing.
        if (mimeType != null) {
            if ((mimeType.startsWith("image/"))) {
                return "image";
            }
            if ((mimeType.startsWith("audio/"))|| (mimeType.equals("application/ogg"))) {
                return "audio";
            }
            if ((mimeType.startsWith("video/"))) {
                return "video";
            }
            // text/plain and any application/ type other than application/ogg land here.
            if ((mimeType.startsWith("application/") || (mimeType.startsWith("text/")))) {
                return "attachment";
            }
        }
        return null;
    }

}
