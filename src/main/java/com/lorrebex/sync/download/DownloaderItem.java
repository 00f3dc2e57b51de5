/*
 * Describes one media file to download and fills in its missing details from the media provider.
 * normalize() looks the media row up by row id or, failing that, by API id, copies id, MIME type
 * and creation time into fields still unset, derives the local file name from size and row id,
 * takes the path lock from the downloader, and only then sets ready. Items order by priority, then
 * size, then newest creation time first, and DownloadTask ordering delegates to this.
 */
package com.lorrebex.sync.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.MediaContract;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/** A media file to download, resolved against the media provider by {@link #normalize(MediaDownloader)}. **/
public class DownloaderItem implements Comparable {
    String streamApiId = "sync";
    /**
     * -1 here, "-1" in apiId and -1 in createdAt mark values not yet known; normalize() fills only
     * fields still holding these markers.
     */
    long rowId = -1;
    String apiId = "-1";
    long createdAt = -1;
    MediaSize imageSize = MediaSize.UNSET;
    String contentType = null;
    File file = null;
    DownloadPriority priority = DownloadPriority.NORMAL;
    /**
     * Stays null until normalize() finishes; DownloadTask skips items without it.
     */
    ReentrantLock filenameLock = null;
    AtomicBoolean ready = new AtomicBoolean();
    private Context context;


    public DownloaderItem(Context context, long rowId) {
        super();
        this.context = context;
        this.rowId = rowId;
    }

    public DownloaderItem(Context context, String spaceApiId, String apiId) {
        super();
        this.context = context;
        this.streamApiId = spaceApiId;
        this.apiId = apiId;
    }

    public void setImageSize(MediaSize imageSize) {
        this.imageSize = imageSize;
    }

    public void setPriority(DownloadPriority priority) {
        this.priority = priority;
    }

    /**
     * Prefers the API id, so an item with both ids is labelled by the API id.
     */
    public String getIdLabel() {
        if ((this.apiId != null) && (!this.apiId.equals("-1"))) {
            return "media API ID " + this.apiId;
        }
        if (this.rowId > -1L) {
            return "media _ID " + this.rowId;
        }
        return "media (unset ID)";
    }

    @Override
    public String toString() {
        return "[_id=" + this.rowId + " api_id=" + this.apiId + " stream_api_id=" + this.streamApiId + " created_at=" + this.createdAt + " image_size=" + this.imageSize.name() + " content_type=" + this.contentType + " file=" + this.file + " filename_lock=" + this.filenameLock + "]";
    }

    public void normalize(MediaDownloader downloader) {
        if(downloader == null){
            throw new IllegalArgumentException("DownloaderItem.normalize(): Downloader is null");
        }

        Uri targetUri = null;
        // The row id wins when both ids are known.
        if (this.rowId > -1L) {
            targetUri = ContentUris.withAppendedId(MediaContract.MEDIA_URI, this.rowId);
        }
        else if (!"-1".equals(this.apiId)) {
            targetUri = Uri.withAppendedPath(MediaContract.MEDIA_API_ID_URI, this.apiId);
        }
        if (targetUri == null) {
            throw new IllegalArgumentException("DownloaderItem.normalize(): missing _id or api_id");
        }
        // A null cursor or an empty result leaves every field as it was, and the file name is
        // still built from the current rowId.
        Cursor cursor = this.context.getContentResolver().query(targetUri, MediaDownloader.mediaColumns, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int _idIdx = cursor.getColumnIndex("_id");
                    int apiIdIdx = cursor.getColumnIndex("media_api_id");
                    int contentTypeIdx = cursor.getColumnIndex("media_mime_type");
                    int createdAtIdx = cursor.getColumnIndex("media_created_at");
                    // Only unset fields are overwritten, so values passed by the caller survive
                    // normalization.
                    if (this.rowId == -1L) {
                        this.rowId = cursor.getLong(_idIdx);
                    }
                    if ("-1".equals(this.apiId)) {
                        this.apiId = cursor.getString(apiIdIdx);
                    }
                    if (this.contentType == null) {
                        this.contentType = cursor.getString(contentTypeIdx);
                    }
                    if (this.createdAt == -1L) {
                        this.createdAt = cursor.getLong(createdAtIdx);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        if (this.file == null) {
            File mediaStoreDir = NotePreferencesController.getMediaDirFile(this.context);
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            // Empty when the MIME type has no known extension, giving a file name without a dot.
            String fileExt = mimeTypes.getExtensionFromMimeType(this.contentType) == null ? "" : "." + mimeTypes.getExtensionFromMimeType(this.contentType);
            String filename;
            // The prefix keeps each size of one row in its own file: row 17 at MEDIUM with
            // "image/jpeg" becomes "m17.jpg", while UNSET gives "17.jpg".
            switch (this.imageSize) {
                case ORIGINAL:
                    filename = "o" + this.rowId + fileExt;
                    break;
                case LARGE:
                    filename = "l" + this.rowId + fileExt;
                    break;
                case MEDIUM:
                    filename = "m" + this.rowId + fileExt;
                    break;
                case SMALL:
                    filename = "t" + this.rowId + fileExt;
                    break;
                case UNSET:
                default:
                    filename = this.rowId + fileExt;
                    break;
            }
            this.file = new File(mediaStoreDir, filename);
            if (this.file == null) {
                MediaDownloader.logError("DownloaderItem.normalize() unable construct File: " + mediaStoreDir.getAbsolutePath() + File.separator + filename);
                return;
            }
        }
        if (this.filenameLock == null) {
            // Obtained from the downloader for the absolute path; DownloadTask holds it while
            // writing this file.
            this.filenameLock = downloader.lockFor(this.file.getAbsolutePath());
        }
        // Set last, after the file and lock are in place.
        this.ready.set(true);
    }

    @Override
    public int compareTo(Object another) {
        return compareItems((DownloaderItem) another);
    }

    /** Orders by priority, then image size, then newest first. **/
    public int compareItems(DownloaderItem another) {
        if (this == another) {
            return 0;
        }
        if (another == null) {
            return -1;
        }
        // Enum compareTo follows declaration order, so the constant declared first in
        // DownloadPriority sorts first.
        int comparative = this.priority.compareTo(another.priority);
        if (comparative != 0) {
            return comparative;
        }
        comparative = this.imageSize.compareTo(another.imageSize);
        if (comparative != 0) {
            return comparative;
        }
        // Newer items sort first: createdAt 200 against 100 returns -1.
        return this.createdAt < another.createdAt ? 1 : this.createdAt == another.createdAt ? 0 : -1;
    }
}
