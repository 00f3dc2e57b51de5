/*
 * Two-way sync between the local notes provider and a remote notes service reached through
 * CatchAPI, covering top-level notes, their comments and their media files. onPerformSync builds a
 * status list from each side, sorts both by node ID and merges them into local-change,
 * remote-change and conflict buckets. It then uploads local notes, comments and pending media,
 * downloads changed notes together with their comments and media, settles conflicts, and
 * re-downloads media files missing from disk. The helpers share mContext, mCatchAPI and the
 * per-sync tracker, and onPerformSync only ever sets the three public result flags to true. Media
 * uploads wait until the parent note has a server ID, so a note created offline needs its own
 * upload first.
 */
package com.lorrebex.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.api.CatchAPI;
import com.lorrebex.api.CatchMedia;
import com.lorrebex.api.CatchNote;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.NotePreferences;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotePad.Media;
import com.obnonor.notes.provider.NotePad.Notes;
import com.obnonor.notes.provider.NotePadProvider;
import com.obnonor.service.ReminderService;
import com.obnonor.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

/**
 * Sync adapter whose only entry point is onPerformSync; every other method is a private step
 * called from it, directly or through syncCommentsMedia and updateRemote.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String LOGCAT_NAME = "CatchSync";
    /**
     * Read once in the constructor. When false, sync_trace prints nothing and sync_timestamp
     * returns 0, so every elapsed time built from it is also 0.
     */
    private boolean mLoggingEnabled = false;
    
    /**
     * Buffer size, in bytes, of the stream that fetchMedia writes downloaded media into.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Columns read by getSyncStatusLocal and getSyncStatusLocalComments to build each
     * SyncStatus(_id, nodeid, server_modified_at, api_pending_op).
     */
    private static final String[] PROJECTION_SYNC = new String[] {
        "_id",
        "nodeid",
        "server_modified_at",
        "api_pending_op"
    };
    
    /**
     * Used by both media queries in onPerformSync. The pending-upload pass reads the metadata
     * columns, and the missing-file pass reads the image path and original path columns.
     */
    private static final String[] PROJECTION_MEDIA = new String[] {
        "_id",
        "media_api_id",
        "media_api_src",
        "media_mime_type",
        "media_created_at",
        "image_thumb",
        "image_medium",
        "image_large",
        "media_original",
        "filename",
        "voice_hint",
        "media_pending_op"
    };

    /**
     * Only the node ID is needed when the parent note of a pending media item is looked up.
     */
    private static final String[] PROJECTION_NOTES = new String[] {
        "nodeid"
    };

    /**
     * Every column load copies into a CatchNote.Builder. The order doesn't matter because load
     * finds each index by name.
     */
    private static final String[] PROJECTION_NOTE = new String[] {
        "nodeid",
        "parent_id",
        "source",
        "source_url",
        "created",
        "timestamp",
        "reminder",
        "text",
        "note_mode",
        "latitude",
        "longitude",
        "altitude",
        "speed",
        "bearing",
        "accuracy_position",
        "accuracy_altitude",
        "server_modified_at",
        "api_pending_op",
        "annotation_starred"
    };
    
    /**
     * Projection for the per-note media query in syncCommentsMedia. Only _id is read back, to
     * delete the rows found.
     */
    private static final String[] PROJECTION_MEDIA_JOINED = new String[] {
        "_id",
        "image_thumb",
        "image_medium",
        "image_large",
        "media_original",
        "media_owner_id",
        "media_type_synth"
    };

    /**
     * Context whose ContentResolver carries every provider read and write in this class. The
     * resolver passed to onPerformSync is not the one used.
     */
    private Context mContext;
    /**
     * API client shared by every upload and download. Its access token is set once, in the
     * constructor.
     */
    private CatchAPI mCatchAPI;

    /**
     * Maps a media MIME type to the file extension that fetchMedia appends to a downloaded file's
     * name.
     */
    private MimeTypeMap mMimeTypeMap;
    private SharedPreferences mPrefs;
    /**
     * Assigned at the start of each onPerformSync. fetchMedia, updateRemote and syncCommentsMedia
     * call it, so they rely on onPerformSync having run first.
     */
    private GoogleAnalyticsTracker tracker;
    /**
     * Set to true whenever updateRemote runs or a media upload succeeds. This class never resets
     * it to false, so a caller sees the value accumulated across syncs.
     */
    public boolean mUploadedLocalChanges = false;
    /**
     * Set when the server answers result 10 to a note add, a note edit or a media upload. Like the
     * other flags it is never cleared here.
     */
    public boolean mReceivedOverQuota = false;
    /**
     * Set when a media upload gets result 12 (media type not allowed). The pending item stays
     * queued.
     */
    public boolean mReceivedUnsupportedMedia = false;
    
    /**
     * The constructor wires in the API client and reads two things once for this instance's
     * lifetime: the account's auth token and the debug-logging preference.
     */
    public SyncAdapter(Context context, CatchAPI catchAPI, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mCatchAPI = catchAPI;
        // The token is copied into the client here only. onPerformSync does not refresh it.
        mCatchAPI.setAccessToken(CatchAccountPrefs.getInstance(mContext).authToken);
        mMimeTypeMap = MimeTypeMap.getSingleton();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mLoggingEnabled = mPrefs.getBoolean("preferences_debug_logcat_sync", false);
    }
    
    @Override
    public void onPerformSync(Bundle extras, String authority, ContentResolver contentResolver)  {
        tracker = GoogleAnalyticsTracker.getInstance();
        // A tracker session starts on every sync. It is stopped on the early return after a failed
        // status fetch and again at the end of the method, including after an exception.
        tracker.start(mContext.getString(R.string.google_analytics_code), mContext);
        sync_trace("sync starting");

        // Stays 0 when logging is off, and the final trace is then not printed anyway.
        long start = sync_timestamp();
        
        try {
            final List<SyncStatus> syncStatusLocalList;
            final List<SyncStatus> syncStatusRemoteList;
            final List<SyncStatus> syncStatusLocalChange = new ArrayList<SyncStatus>();
            final List<SyncStatus> syncStatusRemoteChange = new ArrayList<SyncStatus>();
            final List<SyncStatus> syncStatusConflict = new ArrayList<SyncStatus>();
            final List<SyncStatus> syncStatusNeedsToRefresh = new ArrayList<SyncStatus>();
            final List<SyncStatus> syncStatusLocalCommentList;
            
            ArrayList<CatchNote> lorreBexRemote;

            // 1. Get current sync status of all local notes, and sort by NOTE_ID.
            sync_trace("generating local note status list");
            long t0 = sync_timestamp();
            // Only top-level notes (parent_id = -1) are included. Rows flagged as deleted are
            // kept, so pending deletions still take part in the merge.
            syncStatusLocalList = getSyncStatusLocal();
            sync_trace("generated local note status list in " + (sync_timestamp() - t0) + "ms");
            
            // 2. Get current sync status of all notes on the server.
            sync_trace("fetching remote note status list");
            t0 = sync_timestamp();
            // Returns null when getSyncV2 does not return 1. Exceptions thrown by the API escape
            // to the catch block at the end of the method.
            syncStatusRemoteList = getSyncStatusRemote(mCatchAPI);
            // Without the server's list nothing can be compared, so the sync stops before any
            // local or remote change is made.
            if (syncStatusRemoteList == null) {
                sync_trace("failed to retrieve note status list from the server");
                tracker.stop();
                return;
            }
            sync_trace("fetched remote note status list in " + (sync_timestamp() - t0) + "ms");

            t0 = sync_timestamp();
            // String comparison, not numeric: "10" sorts before "9". Both lists use the same
            // comparator, which keeps the merge consistent. Notes never uploaded carry node ID
            // "-1", and because '-' sorts before every digit they come first.
            Collections.sort(syncStatusLocalList, new Comparator<SyncStatus>() {
                public int compare(SyncStatus o1, SyncStatus o2) {
                    return ((SyncStatus) o1).nodeId.compareTo(((SyncStatus) o2).nodeId);
                }
            });

            Collections.sort(syncStatusRemoteList, new Comparator<SyncStatus>() {
                public int compare(SyncStatus o1, SyncStatus o2) {
                    return ((SyncStatus) o1).nodeId.compareTo(((SyncStatus) o2).nodeId);
                }
            });
            sync_trace("sorted lists in " + (sync_timestamp() - t0) + "ms");

            // 3. Depending on both sides, decide what to do with booleans:
            //      a. is local modifed
            //      b. is local newer
            //      c. is remote newer
            
            sync_trace("local note status list has " + syncStatusLocalList.size() + " items");
            sync_trace("server note status list has " + syncStatusRemoteList.size() + " items");
            // Reports the size of the server's status list as the event value.
            tracker.trackEvent("Sync", "DownloadedNotes", "", syncStatusRemoteList.size());
            
            // The loop below is a merge join over the two sorted lists. A flag set to false means
            // the item last read on that side is held over for the next round instead of a new one
            // being read.
            Iterator<SyncStatus> iterLocal = syncStatusLocalList.iterator();
            Iterator<SyncStatus> iterRemote = syncStatusRemoteList.iterator();
            SyncStatus syncStatusLocal = null;
            SyncStatus syncStatusRemote = null;
            
            boolean boolGetNextLocal = true;
            boolean boolGetNextRemote = true;
            // Walk both sorted lists side by side.
            while ((iterLocal.hasNext() || !boolGetNextLocal) && (iterRemote.hasNext() || !boolGetNextRemote)) {
                if (boolGetNextLocal && iterLocal.hasNext()) {
                    syncStatusLocal = iterLocal.next();
                }
                if (boolGetNextRemote && iterRemote.hasNext()) {
                    syncStatusRemote = iterRemote.next();
                }
                
                // Note only on the server: fetch it.
                if (syncStatusRemote.nodeId.compareTo(syncStatusLocal.nodeId) < 0) {
                    boolGetNextLocal = false;
                    boolGetNextRemote = true;
                    syncStatusRemoteChange.add(syncStatusRemote);
                    continue;
                }
                
                // Note only present locally: flag it as a local change.
                if (syncStatusRemote.nodeId.compareTo(syncStatusLocal.nodeId) > 0) {
                    boolGetNextLocal = true;
                    boolGetNextRemote = false;
                    syncStatusLocalChange.add(syncStatusLocal);
                    continue;
                }
                
                // The IDs match, so both sides move on next round whichever bucket this pair falls
                // into.
                boolGetNextLocal = true;
                boolGetNextRemote = true;
                
                // The local timestamp is the server_modified_at value stored at the last sync, so
                // equality with the remote value means the server copy hasn't changed since then.
                if (syncStatusLocal.isModified()) {
                    if (syncStatusRemote.timestamp == syncStatusLocal.timestamp) {
                        // Unchanged on the server since the last sync:
                        // upload the local version of the note.
                        syncStatusLocalChange.add(syncStatusLocal);
                    } else if ("-1".equals(syncStatusLocal.nodeId)) {
                        // Locally-created notes that didn't upload yet always have node ID of -1
                        syncStatusLocalChange.add(syncStatusLocal);
                    } else {
                        // Changed on both sides since the last sync. The conflict pass further
                        // down uploads the local edit or deletion.
                        syncStatusConflict.add(syncStatusLocal);
                    }
                } else {
                    // The note has no local change, and the server has a newer modification time
                    // than the one last stored, so the server copy is downloaded.
                    if (syncStatusRemote.timestamp > syncStatusLocal.timestamp) {
                        syncStatusRemoteChange.add(syncStatusRemote);
                    } else if (syncStatusRemote.timestamp == syncStatusLocal.timestamp) {
                        // Timestamps match: nothing to sync.
                    } else if (syncStatusRemote.timestamp < syncStatusLocal.timestamp) {
                        // Local copy is newer than the server's: treat as a conflict.
                        syncStatusConflict.add(syncStatusLocal);
                    }
                }
            }
            
            // When the loop ends with a remote item held over, that item has not been placed yet
            // and counts as remote-only.
            if (!boolGetNextRemote) {
                syncStatusRemoteChange.add(syncStatusRemote);
            }
            // Any remote IDs left after the local list ran out exist only on the server.
            while (iterRemote.hasNext()) {
                syncStatusRemoteChange.add(iterRemote.next());
            }
            
            // The same for a held-over local item: its ID was never matched on the server.
            if (!boolGetNextLocal) {
                syncStatusLocalChange.add(syncStatusLocal);
            }
            while (iterLocal.hasNext()) {
                // Locally-created notes that didn't upload or that
                // were deleted on the server.
                syncStatusLocalChange.add(iterLocal.next());
            }

            // 3b. Process local changes
            if (syncStatusLocalChange.size() > 0) {
                sync_trace("processing " + syncStatusLocalChange.size() + " local note changes");
                for (SyncStatus syncStatus : syncStatusLocalChange) {
                    if (isLocalModified(syncStatus)) {
                        updateRemote(mCatchAPI, syncStatus);
                    } else {
                        sync_trace("removing note ID " + syncStatus.nodeId + " which was deleted on server");
                        deleteLocal(syncStatus);
                    }
                }
                sync_trace("finished processing local note changes in " + (sync_timestamp() - t0) + "ms");
            }
            
            // 3c. Upload local comments
            {
                // Comments of any parent whose api_pending_op is non-zero, deleted rows included.
                // Each one updateRemote handles queues its parent note for re-download, so the
                // server's view of the comment thread comes back in the download step.
                syncStatusLocalCommentList = getSyncStatusLocalComments();
                
                if (syncStatusLocalCommentList.size() > 0) {
                    sync_trace("processing " + syncStatusLocalCommentList.size() + " local comment changes");
                    for (SyncStatus localComment : syncStatusLocalCommentList) {
                        CatchNote catchComment = updateRemote(mCatchAPI, localComment);
                        if (catchComment != null) {
                            // The refresh entry carries the parent's local row ID and server node
                            // ID with zero timestamps. Only the node ID is used, in the
                            // de-duplication and the bulk fetch below.
                            syncStatusNeedsToRefresh.add(new SyncStatus(catchComment.parentId, catchComment.parentNodeId, 0, 0));
                        }
                    }
                    sync_trace("finished processing local comment changes in " + (sync_timestamp() - t0) + "ms");
                }
            }

            // 3d. Upload locally-added media and media deletions.
            {
                // Every media row with a pending operation. Case 1 below uploads a new file and
                // case 2 sends a deletion.
                Cursor cursor = mContext.getContentResolver().query(
                        Media.CONTENT_URI,
                        PROJECTION_MEDIA,
                        "media_pending_op != 0",  // selection
                        null,  // selectionArgs
                        null); // sortOrder
                
                if (cursor != null) {
                    try {
                    if (cursor.moveToFirst()) {
                        
                        // Created only when the first orphan is found. The rows are deleted after
                        // the cursor loop, not while it walks the result set.
                        List<Long> orphanedMediaItems = null;
                        
                        final int idxId = cursor.getColumnIndex("_id");
                        final int idxApiId = cursor.getColumnIndex("media_api_id");
                        final int idxCreated = cursor.getColumnIndex("media_created_at");
                        final int idxOriginal = cursor.getColumnIndex("media_original");
                        final int idxType = cursor.getColumnIndex("media_mime_type");
                        final int idxFilename = cursor.getColumnIndex("filename");
                        final int idxVoiceHint = cursor.getColumnIndex("voice_hint");
                        final int idxPendingOp = cursor.getColumnIndex("media_pending_op");
                        
                        {
                            sync_trace("processing " + cursor.getCount() + " local media items");
                            t0 = sync_timestamp();
                            
                            do {
                                long media_id = cursor.getLong(idxId);  // wrt. SQLite
                                long created = cursor.getLong(idxCreated);
                                int voice_hint;
                                String media_id_api;
                                String filename;
                                String content_type;
                                String filename_orig;
                                int pendingOp;
                                
                                media_id_api = cursor.getString(idxApiId);  // wrt. Catch Notes API
                                filename_orig = cursor.getString(idxOriginal);
                                content_type = cursor.getString(idxType);
                                filename = cursor.getString(idxFilename);
                                voice_hint = cursor.getInt(idxVoiceHint);
                                pendingOp = cursor.getInt(idxPendingOp);

                                // Retrieve the parent note's API ID (not its SQLite node ID).
                                String parentApiId = null;
                                boolean parentUploaded = false;
                                // Finds the note that owns this media row. The upload needs the
                                // parent's server node ID, not its local row ID.
                                Cursor cursor2 = mContext.getContentResolver().query(
                                        ContentUris.withAppendedId(Media.CONTENT_PARENT_NOTE_QUERY_URI, media_id),
                                        PROJECTION_NOTES,
                                        null,  // selection
                                        null,  // selectionArgs
                                        null); // sortOrder
                                
                                if (cursor2 != null) {
                                    if (cursor2.moveToFirst()) {
                                        parentApiId = cursor2.getString(cursor2.getColumnIndex("nodeid"));
                                        // If parent is also not uploaded yet, we have to wait until it's uploaded to be
                                        // able to upload the media to the server.
                                        parentUploaded = !"-1".equals(parentApiId);
                                    }
                                    
                                    cursor2.close();
                                }
                                
                                if (parentUploaded) {
                                    switch (pendingOp) {
                                        case 1:
                                        {
                                            CatchMedia catchMedia = new CatchMedia();
                                            catchMedia.content_type = content_type;
                                            catchMedia.note_id = parentApiId;
                                            catchMedia.created_at = created;
                                            catchMedia.voice_hint = voice_hint != 0;
                                            catchMedia.filename = filename;
                                            
                                            // An upload with no original path can never succeed,
                                            // so the row is queued for deletion and the switch is
                                            // left at once.
                                            if (filename_orig == null || filename_orig.length() == 0) {
                                                sync_trace("pending media file for note ID " + catchMedia.note_id + " has empty filename (" + filename_orig + ")");
                                                if (orphanedMediaItems == null) {
                                                    orphanedMediaItems = new ArrayList<Long>();
                                                }
                                                orphanedMediaItems.add(media_id);
                                                break;
                                            }
                                            
                                            catchMedia.data = new File(filename_orig);
                                            
                                            // Read before the existence check. File.length() gives
                                            // 0 for a missing file, so the size only matters in
                                            // the upload trace.
                                            final long size = catchMedia.data.length();
                                            
                                            if (catchMedia.data.exists() &&
                                                catchMedia.data.length() > 0)
                                            {
                                                sync_trace("uploading media (" + catchMedia.content_type + ", " + Formatter.formatFileSize(mContext, size) + ") for note ID " + catchMedia.note_id + ": " + catchMedia.data.getPath());
                                                long t1 = sync_timestamp();
                                                
                                                // The later writes read catchMedia.id, size,
                                                // created_at and voice_hint back from this object,
                                                // so addMedia must fill them in from the server's
                                                // reply before returning 1.
                                                int result = mCatchAPI.addMedia(catchMedia);
                                                
                                                if (result == 1) {
                                                    sync_trace("uploaded new media in " + (sync_timestamp() - t1) + "ms");
                                                    mUploadedLocalChanges = true;
                                                    
                                                    // Save the server-assigned media ID and metadata,
                                                    // and clear the pending operation.
                                                    ContentValues values = new ContentValues();
                                                    values.put("media_api_id", catchMedia.id);
                                                    values.put("media_mime_type", catchMedia.content_type);
                                                    values.put("media_created_at", catchMedia.created_at);
                                                    values.put("media_size", catchMedia.size);
                                                    values.put("voice_hint", catchMedia.voice_hint ? 1 : 0);
                                                    values.put("media_pending_op", 0);
                                                    Uri uri = ContentUris.withAppendedId(Media.CONTENT_URI, media_id);
                                                    
                                                    mContext.getContentResolver().update(uri, values, null, null);
                                                    
                                                    // Force a refresh of the parent note.
                                                    syncStatusNeedsToRefresh.add(new SyncStatus(getIdForNodeId(parentApiId), parentApiId, 0, 0));
                                                } else if (result == 10) {
                                                    // On results 10 and 12, and on any other failure,
                                                    // the row keeps its pending op and will be tried
                                                    // again next sync.
                                                    sync_trace("unable to upload new media to server: over quota");
                                                    mReceivedOverQuota = true;
                                                } else if (result == 12) {
                                                    sync_trace("unable to upload new media to server: media type (" + catchMedia.content_type + ") not allowed");
                                                    mReceivedUnsupportedMedia = true;
                                                    tracker.trackEvent("SyncErrors2", "UnsupportedMedia", catchMedia.content_type, 0);
                                                } else {
                                                    // Consider this to be a temporary error.
                                                    sync_trace("unable to upload new media to server (" + CatchAPI.resultToString(result) + ")");
                                                    tracker.trackEvent("SyncErrors2", "AddMedia", CatchAPI.resultToString(result), 0);
                                                }
                                            } else {
                                                // If the original file is missing, the pending
                                                // media item is deleted below.
                                                if (isMediaFileMissing(filename_orig)) {
                                                    sync_trace("pending media file for note ID " + catchMedia.note_id + " is missing");
                                                    if (orphanedMediaItems == null) {
                                                        orphanedMediaItems = new ArrayList<Long>();
                                                    }
                                                    orphanedMediaItems.add(media_id);
                                                } else {
                                                    sync_trace("deferring media file upload for note ID " + catchMedia.note_id + ": file not available now");
                                                }
                                            }
                                        }
                                        break;
                                        
                                        case 2:  // deleting a server-side media item
                                        {
                                            // Result 9 counts as success because the server no
                                            // longer has the item. In either case the local media
                                            // row is removed. Any other result keeps it pending.
                                            int result = mCatchAPI.deleteMedia(parentApiId, media_id_api);
                                            if (result == 1 || result == 9) {
                                                // 9: the item no longer exists on the server.
                                                sync_trace("uploaded media deletion for media ID " + media_id_api + " (note ID " + parentApiId + ')');
                                                deleteLocalMedia(media_id);
                                            } else {
                                                // Consider this to be a temporary error.
                                                sync_trace("unable to upload media deletion for media ID " + media_id_api + " (note ID " + parentApiId + ") to server (" + CatchAPI.resultToString(result) + ')');
                                                tracker.trackEvent("SyncErrors2", "DeleteMedia", CatchAPI.resultToString(result), 0);
                                            }
                                        }
                                        break;
                                    }
                                }
                            } while (cursor.moveToNext());

                            sync_trace("finished processing local media items in " + (sync_timestamp() - t0) + "ms");
                            
                            // Delete all newly-added media items whose original file was missing.
                            if (orphanedMediaItems != null) {
                                int deletedItems = 0;
                                t0 = sync_timestamp();
                                
                                for (Long item_id : orphanedMediaItems) {
                                    deletedItems += deleteLocalMedia(item_id);
                                }
                                
                                sync_trace("deleted " + deletedItems + " missing media items in " + (sync_timestamp() - t0) + "ms");
                            }
                        }
                    }
                    } finally {
                        // The cursor is closed here even if an upload or provider call throws
                        // partway through the loop.
                        cursor.close();
                    }
                }
            }
            
            // Download notes flagged for update from the server.
            {
                // Ensure notes whose comments or media changed locally are
                // re-downloaded, without adding duplicates.
                for (SyncStatus temp : syncStatusNeedsToRefresh) {
                    boolean bFound = false;
                    for (SyncStatus tempEx : syncStatusRemoteChange) {
                        if (tempEx.nodeId.equals(temp.nodeId)) {
                            bFound = true;
                            break;
                        }
                    }
                    
                    if (!bFound) {
                        syncStatusRemoteChange.add(temp);
                    }
                }
            
                if (syncStatusRemoteChange.size() > 0) {
                    lorreBexRemote = new ArrayList<CatchNote>();
                    t0 = sync_timestamp();
                    // getNotesBulk fills lorreBexRemote. On a non-success result the list is
                    // still checked below and processed if it holds any notes.
                    int result = mCatchAPI.getNotesBulk(syncStatusRemoteChange, lorreBexRemote);
                    
                    if (result == 1) {
                        sync_trace("fetched " + lorreBexRemote.size() + " notes from server in " + (sync_timestamp() - t0) + "ms");
                    } else {
                        sync_trace("failed to fetch bulk notes");
                        tracker.trackEvent("SyncErrors2", "GetNotesBulk", CatchAPI.resultToString(result), 0);
                    }
                } else {
                    lorreBexRemote = null;
                }
                
                if (lorreBexRemote != null && lorreBexRemote.size() > 0) {
                    sync_trace("processing " + lorreBexRemote.size() + " server notes");
                    t0 = sync_timestamp();
                    
                    for (CatchNote catchNote : lorreBexRemote) {
                        long parentId;

                        // The local row ID is read before updateLocalNodeId writes the server's
                        // values, and it is passed on as the parent ID for this note's comments
                        // and media.
                        if (existsLocal(catchNote.id)) {
                            parentId = getIdForNodeId(catchNote.id);
                            updateLocalNodeId(catchNote);
                            sync_trace("updated local note ID " + catchNote.id + " from server");
                        } else {
                            // insertLocal returns the new row's ID and schedules the note's
                            // reminder.
                            parentId = insertLocal(catchNote);
                            sync_trace("added local note ID " + catchNote.id + " from server");
                        }
                        
                        // Run for every downloaded note, whether it was updated or inserted, so
                        // comments and media follow their parent.
                        syncCommentsMedia(mCatchAPI, catchNote, parentId);
                    }
                    
                    sync_trace("finished processing server notes in " + (sync_timestamp() - t0) + "ms");
                }
            }
            
            // Resolve conflicts: push local edits or deletions to the
            // server, or fetch the server version if the note no longer
            // exists locally.
            {
                if (syncStatusConflict.size() > 0) {
                    sync_trace("processing " + syncStatusConflict.size() + " conflicted items");
                    t0 = sync_timestamp();
                    
                    for (SyncStatus syncStatus : syncStatusConflict) {
                        // A conflicted note still present locally is loaded, deleted rows
                        // included, and its pending op decides the outcome. 1 pushes the local
                        // edit and 2 pushes the deletion; both overwrite the server. 0, the case
                        // where the stored server time is newer than the server's, leaves the note
                        // as it is.
                        if (existsLocal(syncStatus.nodeId)) {
                            CatchNote catchNote = load(syncStatus);
                            
                            if (catchNote != null) {
                                switch (syncStatus.apiPendingOp) {
                                    case 1:
                                    {
                                        int result = mCatchAPI.editNote(catchNote);
                                        if (result == 1) {
                                            sync_trace("forced local edit to server for note ID " + catchNote.id);
                                            // After the forced edit, the local row is rewritten
                                            // from the note that was sent, and comments and media
                                            // are re-synced under the note's local row ID.
                                            updateLocalNodeId(catchNote);
                                            syncCommentsMedia(mCatchAPI, catchNote, getIdForNodeId(catchNote.id));
                                        } else {
                                            sync_trace("failed to force local edit to server for note ID " + catchNote.id);
                                            tracker.trackEvent("SyncErrors2", "EditNote", CatchAPI.resultToString(result), 0);
                                        }
                                        break;
                                    }
                                    
                                    case 2:
                                    {
                                        // The parent node ID is passed along with the note ID. For
                                        // a top-level note load leaves it null.
                                        int result = mCatchAPI.deleteNote(catchNote.id, catchNote.parentNodeId);
                                        if (result == 1) {
                                            sync_trace("forced local deletion to server for note ID " + catchNote.id);
                                            deleteLocal(syncStatus);
                                        } else {
                                            sync_trace("failed to force local deletion to server for note ID " + catchNote.id);
                                            tracker.trackEvent("SyncErrors2", "DeleteNote", CatchAPI.resultToString(result), 0);
                                        }
                                        break;
                                    }
                                    
                                    default:
                                        break; 
                                }
                            }
                        } else {
                            // The note is gone locally, so the server copy is fetched on its own
                            // and inserted as a new row. When the result is 1 only the first
                            // returned note is used.
                            ArrayList<CatchNote> lorreBexForce = new ArrayList<CatchNote>();
                            List<SyncStatus> syncStatusTemp = new ArrayList<SyncStatus>();
                            int result;
                            syncStatusTemp.add(syncStatus);
                            result = mCatchAPI.getNotesBulk(syncStatusTemp, lorreBexForce);
                            if (result == 1) {
                                sync_trace("forced server change to local for note ID " + syncStatus.nodeId);
                                long id = insertLocal(lorreBexForce.get(0));
                                syncCommentsMedia(mCatchAPI, lorreBexForce.get(0), id);
                            } else {
                                sync_trace("failed to retrieve server change and force to local for note ID " + syncStatus.nodeId);
                                tracker.trackEvent("SyncErrors2", "GetNotesBulk", CatchAPI.resultToString(result), 0);
                            }
                        }
                    }
                    
                    sync_trace("finished processing conflicted items in " + (sync_timestamp() - t0) + "ms");
                }
            }

            // Perform a quick check of all local media items, ensuring
            // that they exist on disk, and re-download ones that are missing.
            if (isMediaStorageWritable()) {
                // Skipped when the media directory can't be written, because fetchMedia could not
                // save any download there.
                Cursor cursor = mContext.getContentResolver().query(
                        Media.CONTENT_URI,
                        PROJECTION_MEDIA,
                        null,  // selection
                        null,  // selectionArgs
                        null); // sortOrder
                
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int found = 0;
                        int updated = 0;
                        
                        final int idxId = cursor.getColumnIndex("_id");
                        final int idxApiId = cursor.getColumnIndex("media_api_id");
                        final int idxThumb = cursor.getColumnIndex("image_thumb");
                        final int idxMedium = cursor.getColumnIndex("image_medium");
                        final int idxLarge = cursor.getColumnIndex("image_large");
                        final int idxOriginal = cursor.getColumnIndex("media_original");
                        final int idxType = cursor.getColumnIndex("media_mime_type");
                        final int idxSrc = cursor.getColumnIndex("media_api_src");
                        
                        // Both objects are reused for every row. values is cleared at the start of
                        // each row, and catchMedia's id, content_type and src are overwritten, so
                        // nothing carries over from the previous row.
                        CatchMedia catchMedia = new CatchMedia();
                        ContentValues values = new ContentValues();
                
                        {
                            sync_trace("checking for missing media files");
                            t0 = sync_timestamp();
                            
                            do {
                                long media_id;
                                String filename_orig;
                                String filename_thumb;
                                String filename_medium;
                                String filename_large;
                                
                                values.clear();
                                
                                media_id = cursor.getLong(idxId);  // wrt. SQLite
                                filename_thumb = cursor.getString(idxThumb);
                                filename_medium = cursor.getString(idxMedium);
                                filename_large = cursor.getString(idxLarge);
                                filename_orig = cursor.getString(idxOriginal);
                                
                                catchMedia.id = cursor.getString(idxApiId);  // wrt. Catch Notes API
                                catchMedia.content_type = cursor.getString(idxType);
                                catchMedia.src = cursor.getString(idxSrc);
                
                                // Rows without a MIME type are skipped, since fetchMedia needs it
                                // to pick a file name and size.
                                if (catchMedia.content_type != null) {
                                    // For images, a thumbnail or medium file is fetched when its
                                    // path is empty or the file is missing. The large and original
                                    // files are fetched only when a recorded path points to a
                                    // missing file, because isMediaFileMissing returns false for
                                    // an empty path.
                                    if (catchMedia.content_type.startsWith("image/")) {
                                        if (filename_thumb == null || filename_thumb.length() == 0 || isMediaFileMissing(filename_thumb)) {
                                            if (fetchMedia(mCatchAPI, catchMedia, media_id, "image_thumb", values)) {
                                                updated++;
                                            }
                                            found++;
                                        }
                                        if (filename_medium == null || filename_medium.length() == 0 || isMediaFileMissing(filename_medium)) {
                                            if (fetchMedia(mCatchAPI, catchMedia, media_id, "image_medium", values)) {
                                                updated++;
                                            }
                                            found++;
                                        }
                                        if (isMediaFileMissing(filename_large)) {
                                            if (fetchMedia(mCatchAPI, catchMedia, media_id, "image_large", values)) {
                                                updated++;
                                            }
                                            found++;
                                        }
                                        if (isMediaFileMissing(filename_orig)) {
                                            if (fetchMedia(mCatchAPI, catchMedia, media_id, "media_original", values)) {
                                                updated++;
                                            }
                                            found++;
                                        }
                                    } else {
                                        // For other media only the original file exists, and it is
                                        // fetched when its path is empty or the file is missing.
                                        if (filename_orig == null || filename_orig.length() == 0 || isMediaFileMissing(filename_orig)) {
                                            if (fetchMedia(mCatchAPI, catchMedia, media_id, "media_original", values)) {
                                                updated++;
                                            }
                                            found++;
                                        }
                                    }
                                }
                
                                // fetchMedia puts a column into values only when its download
                                // succeeded, so a row is written only if at least one file came
                                // back.
                                if (values.size() > 0) {
                                    Uri uri = ContentUris.withAppendedId(Media.CONTENT_URI, media_id);
                                    mContext.getContentResolver().update(uri, values, null, null);
                                }
                            } while (cursor.moveToNext());
                            
                            // found counts download attempts and updated counts successes. A row
                            // with a missing thumbnail and medium file where one download fails is
                            // logged as "restored 1/2".
                            if (found > 0) {
                                sync_trace("restored " + updated + '/' + found + " missing media files in " + (sync_timestamp() - t0) + "ms");
                            } else {
                                sync_trace("finished checking for missing media files in " + (sync_timestamp() - t0) + "ms");
                            }
                        }
                    }
                    
                    cursor.close();
                }
            }

            // One change notification on the top-level notes URI after all provider writes,
            // whatever steps ran.
            mContext.getContentResolver().notifyChange(Notes.CONTENT_TOP_URI, null);
        
        } catch (Exception e) {
            Log.e(LOGCAT_NAME, "SyncAdapter caught an exception", e);
            tracker.trackEvent("SyncErrors2", "Exception", "SyncAdapter", 0);
        }
        
        // tracker is null only if the exception was thrown before the getInstance call succeeded.
        if (tracker != null) {
            tracker.stop();
        }
        
        sync_trace("sync finished after " + (sync_timestamp() - start) + "ms");
    }
    
    /**
     * Makes a note's local comments and media match the server's. Each half collects the server
     * IDs it saw, then deletes local rows of that note whose IDs are not in the list and that have
     * no pending operation. The comment half is skipped when fetching comments failed, and the
     * media half when media storage isn't writable.
     */
    private void syncCommentsMedia(CatchAPI catchAPI, CatchNote catchNote, long parentId) {
        StringBuffer localComment = new StringBuffer();
        List<String> localIds = new ArrayList<String>();
        boolean commentsFetched = true;
        boolean mediaDeferred = false;
        
        // Comments are fetched only when the server reports children. With none, the ID list stays
        // empty for the delete below.
        if (catchNote.children > 0) {
            ArrayList<CatchNote> catchComments = new ArrayList<CatchNote>((int) catchNote.children);

            sync_trace("fetching comments for note ID " + catchNote.id);
            long t0 = sync_timestamp();
            // The note ID is parsed as a long. A non-numeric ID throws NumberFormatException,
            // which propagates to onPerformSync's catch.
            int result = catchAPI.getComments(Long.parseLong(catchNote.id), catchComments);
            
            if (result == 1) {
                sync_trace("fetched " + catchNote.children + " comments for note ID " + catchNote.id + " in " + (sync_timestamp() - t0) + "ms");
                t0 = sync_timestamp();
                
                for (CatchNote catchRemoteComment : catchComments) {
                    // Comments with pending local changes are not overwritten. They were uploaded
                    // earlier in the sync, before downloads.
                    if (existsLocal(catchRemoteComment.id)) {
                        if (isLocalModified(catchRemoteComment.id)) {
                            // Locally modified comments are left alone.
                        } else {
                            sync_trace("updated local comment ID " + catchRemoteComment.id + " for note ID " + catchNote.id + " from server");
                            updateLocalNodeId(catchRemoteComment);
                        }
                    } else {
                        sync_trace("added local comment ID " + catchRemoteComment.id + " for note ID " + catchNote.id + " from server");
                        insertLocalComment(catchRemoteComment, parentId);
                    }
                    
                    // Collect the downloaded comment IDs and a matching
                    // comma-delimited list of placeholders for the delete below.
                    localComment.append("?,");
                    localIds.add(String.valueOf(catchRemoteComment.id));
                }
                
                sync_trace("finished processing comments for note ID " + catchNote.id + " in " + (sync_timestamp() - t0) + "ms");
            } else {
                // Reset the note's server timestamp so it is fetched
                // again on the next sync.
                sync_trace("unable to download comments for note ID " + catchNote.id + " (" + CatchAPI.resultToString(result) + ")");
                tracker.trackEvent("SyncErrors2", "GetComments", CatchAPI.resultToString(result), 0);
                // Clearing commentsFetched skips the delete, so a failed fetch can't remove every
                // local comment. With server_modified_at at 0, any positive server timestamp makes
                // the merge classify this unmodified note as remote-newer on the next sync, and it
                // is downloaded again.
                commentsFetched = false;
                ContentValues values = new ContentValues();
                values.put("server_modified_at", 0);
                Uri noteIDUri = Uri.withAppendedPath(Notes.CONTENT_NODEID_SILENT_URI, catchNote.id);
                mContext.getContentResolver().update(noteIDUri, values, null, null);
            }
        }
        
        // Delete local comments that are no longer on the server,
        // except those with pending local changes.
        {
            long t0 = sync_timestamp();

            if (localComment.length() > 0) {
                // Removes the trailing comma, turning "?,?," into "?,?" so the placeholder count
                // matches localIds.
                localComment.deleteCharAt(localComment.length() - 1);
            }
            
            // Example: parent row 7 with server comments 5 and 8 gives "parent_id = 7 AND nodeid
            // NOT IN (?,?) AND api_pending_op = 0" with arguments ["5","8"]. Comments still
            // waiting for upload are kept.
            int retval = !commentsFetched ? 0 : mContext.getContentResolver().delete(
                    Notes.CONTENT_SILENT_DELETE_URI,
                    "parent_id = " + parentId + " AND nodeid NOT IN (" + localComment.toString() + ") AND api_pending_op = " + 0,
                    localIds.toArray(new String[localIds.size()]));  // selectionArgs
            
            if (retval > 0) {
                sync_trace("removed " + retval + " remotely-deleted comment items for note ID " + catchNote.id + " in " + (sync_timestamp() - t0) + "ms");
            }
        }
        
        // The same buffer and list are reused for the media IDs.
        localComment.setLength(0);
        localIds.clear();

        {
            if (catchNote.mediaList != null &&
                    catchNote.mediaList.size() > 0)
            {
                if (isMediaStorageWritable()) {
                    sync_trace("processing " + catchNote.mediaList.size() + " media items for note ID " + catchNote.id);
                    long t0 = sync_timestamp();
                    
                    for (CatchMedia catchMediaRemote : catchNote.mediaList) {
                        // New media is inserted only when its MIME type is known. Its ID is still
                        // added to the list below, so an existing local row with that ID isn't
                        // deleted.
                        if (!mediaExistsLocal(catchMediaRemote)) {
                            if (catchMediaRemote.content_type != null) {
                                long t1 = sync_timestamp();
                                insertMediaLocal(catchAPI, parentId, catchMediaRemote);
                                sync_trace("fetched media ID " + catchMediaRemote.id + " (" + catchMediaRemote.content_type + ") in " + (sync_timestamp() - t1) + "ms");
                            }
                        } else {
                            // Media already present has its metadata rewritten only when some
                            // compared field differs. Files are not fetched again here.
                            if (localMediaDiffersFromRemoteMedia(catchMediaRemote)) {
                                updateMediaLocal(catchMediaRemote);
                            }
                        }
                        
                        // Build a list of placeholders and matching
                        // arguments for the WHERE-IN clause which follows.
                        localComment.append("?,");
                        localIds.add(String.valueOf(catchMediaRemote.id));
                    }
                    
                    sync_trace("finished processing media items for note ID " + catchNote.id + " in " + (sync_timestamp() - t0) + "ms");
                } else {
                    sync_trace("deferring media update for note ID " + catchNote.id + ": media storage directory not writable");
                    // Setting this makes the cursor below null, so no local media is deleted while
                    // new media could not be stored.
                    mediaDeferred = true;
                }
            }
            
            if (localComment.length() > 0) {
                localComment.deleteCharAt(localComment.length() - 1);
            }
            
            // Queries the media rows of this note's local row.
            Uri noteUpdateMedia = ContentUris.withAppendedId(Media.CONTENT_MEDIA_FOR_NOTE_URI, parentId);
            
            Cursor cursor = mediaDeferred ? null : mContext.getContentResolver().query(
                    noteUpdateMedia,
                    PROJECTION_MEDIA_JOINED,
                    "media_api_id NOT IN (" + localComment.toString() + ") AND media_pending_op = " + 0,
                    localIds.toArray(new String[localIds.size()]),  // selectionArgs
                    null); // sortOrder
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int idxId = cursor.getColumnIndex("_id");
                    
                    sync_trace("removing " + cursor.getCount() + " remotely-deleted media items for note ID " + catchNote.id);
                    long t0 = sync_timestamp();
                    
                    do {
                        long media_id = cursor.getLong(idxId);  // wrt. SQLite
                        deleteLocalMedia(media_id);
                    } while (cursor.moveToNext());
    
                    sync_trace("finished removing media items in " + (sync_timestamp() - t0) + "ms");
                }
                
                cursor.close();
            }
        }
    }
    
    /**
     * Returns true unless a local row with this media ID exists and all six fields match. The
     * source, MIME type and file name are compared as strings, and a null on either side also
     * yields true.
     */
    private boolean localMediaDiffersFromRemoteMedia(CatchMedia catchMedia) {
        boolean bUpdate = true;
        
        // The media ID is appended without encoding, so it must already be a valid path segment.
        Uri uri = Media.CONTENT_API_ID_URI.buildUpon().appendEncodedPath(catchMedia.id).build();
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                NotePadProvider.mediaProjection,  // projection
                null, // selection
                null, // selectionArgs
                null);  // sortOrder
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxSrc = cursor.getColumnIndex("media_api_src");
                final int idxMimeType = cursor.getColumnIndex("media_mime_type");
                final int idxCreated = cursor.getColumnIndex("media_created_at");
                final int idxSize = cursor.getColumnIndex("media_size");
                final int idxFilename = cursor.getColumnIndex("filename");
                final int idxVoiceHint = cursor.getColumnIndex("voice_hint");
                
                // Project data from the cursor
                String src = cursor.getString(idxSrc);
                String mimeType = cursor.getString(idxMimeType);
                long created = cursor.getLong(idxCreated);
                long size = cursor.getLong(idxSize);
                String filename = cursor.getString(idxFilename);
                // Only the stored value 1 counts as a voice hint.
                boolean voiceHint = cursor.getInt(idxVoiceHint) == 1 ? true : false;

                if (src == null || catchMedia.src == null ||
                    mimeType == null || catchMedia.content_type == null ||
                    filename == null || catchMedia.filename == null)
                {
                    bUpdate = true;
                } else if (src.compareTo(catchMedia.src) == 0 &&
                           mimeType.compareTo(catchMedia.content_type) == 0 &&
                           created == catchMedia.created_at &&
                           size == catchMedia.size &&
                           filename.compareTo(catchMedia.filename) == 0 &&
                           voiceHint == catchMedia.voice_hint)
                {
                    bUpdate = false;
                } else {
                    bUpdate = true;
                }
            }
            cursor.close();
        }
        return bUpdate;
    }
    
    /**
     * True when at least one local media row has this server media ID.
     */
    private boolean mediaExistsLocal(CatchMedia catchMedia) {
        boolean retval = false;
        Uri uri = Uri.withAppendedPath(Media.CONTENT_API_ID_URI, catchMedia.id);
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                new String[] { "_id" },  // projection
                null, // selection
                null, // selectionArgs
                null);  // sortOrder
        if (cursor != null) {
            retval = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        return retval;
    }
    
    /**
     * Inserts the media row under the parent note first, because the new row ID becomes part of
     * the downloaded file names. It then downloads the files and writes their paths back.
     */
    private void insertMediaLocal(CatchAPI catchAPI, long parentId, CatchMedia catchMedia) {
        ContentValues values = new ContentValues();
        
        // Store the server's media metadata locally.
        values.put("media_api_id", catchMedia.id);
        values.put("media_api_src", catchMedia.src);
        values.put("media_mime_type", catchMedia.content_type);
        values.put("media_created_at", catchMedia.created_at);
        values.put("media_size", catchMedia.size);
        values.put("filename", catchMedia.filename);
        values.put("voice_hint", catchMedia.voice_hint ? 1 : 0);
        
        Uri newMediaUrl = mContext.getContentResolver().insert(ContentUris.withAppendedId(Notes.CONTENT_INSERT_MEDIA_SILENT_URI, parentId), values);
        // Parsed from the inserted row's URI. This is the local ID fetchMedia uses in file names
        // such as "t42.jpg".
        long media_id = ContentUris.parseId(newMediaUrl);

        // Images get only the thumbnail and medium sizes here. The large and original files are
        // not downloaded at this point.
        if (catchMedia.content_type != null &&
            catchMedia.content_type.startsWith("image/"))
        {
            fetchMedia(catchAPI, catchMedia, media_id, "image_thumb", values);
            fetchMedia(catchAPI, catchMedia, media_id, "image_medium", values);
        } else {
            fetchMedia(catchAPI, catchMedia, media_id, "media_original", values);
        }
        
        // values still holds the metadata put above, so this update rewrites it along with any
        // file paths that downloaded.
        mContext.getContentResolver().update(newMediaUrl, values, null, null);
    }
    
    /**
     * Writes only metadata. The row is addressed by its server media ID, so media_api_id itself is
     * not written.
     */
    private void updateMediaLocal(CatchMedia catchMedia) {
        ContentValues values = new ContentValues();
        
        // Update the local media metadata from the server's.
        values.put("media_api_src", catchMedia.src);
        values.put("media_mime_type", catchMedia.content_type);
        values.put("media_created_at", catchMedia.created_at);
        values.put("media_size", catchMedia.size);
        values.put("filename", catchMedia.filename);
        values.put("voice_hint", catchMedia.voice_hint ? 1 : 0);
        
        Uri updateMediaUrl = Media.CONTENT_API_ID_URI.buildUpon().appendEncodedPath(catchMedia.id).build();
        
        mContext.getContentResolver().update(updateMediaUrl, values, null, null);
    }
    
    /**
     * Downloads one size of one media item into the preferred media directory. On result 1 it puts
     * the file's path under the given column in values and returns true; the caller writes values
     * to the provider. On failure values is left alone.
     */
    private boolean fetchMedia(CatchAPI catchAPI, CatchMedia catchMedia, long media_id, String column, ContentValues values) {
        boolean retval = false;
        
        File mediaStorageDir = NotePreferences.getPreferredMediaStorageDir(mContext);
        String filesuffix = "";
        String filesize = null;
        String filename;
        int result = 0;

        // MimeTypeMap supplies the extension without the dot. When it has none, the file gets no
        // suffix.
        if (mMimeTypeMap.getExtensionFromMimeType(catchMedia.content_type) == null) {
            filesuffix = "";
        } else {
            filesuffix = '.' + mMimeTypeMap.getExtensionFromMimeType(catchMedia.content_type);
        }
        
        if (catchMedia.content_type != null &&
            catchMedia.content_type.startsWith("image/"))
        {
            // The column picks the server size name and a one-letter prefix. For image/jpeg,
            // "image_thumb" and media row 42 give size "small" and file "t42.jpg". Any other
            // column gives "o42.jpg" with a null size.
            if ("image_thumb".equals(column)) {
                filesize = "small";
                filename = "t" + media_id + filesuffix;
            } else if ("image_medium".equals(column)) {
                filesize = "medium";
                filename = "m" + media_id + filesuffix;
            } else if ("image_large".equals(column)) {
                filesize = "large";
                filename = "l" + media_id + filesuffix;
            } else {
                filename = "o" + media_id + filesuffix;
            }
        } else {
            // Non-image media uses the bare row ID plus extension, and no size is sent.
            filename = "" + media_id + filesuffix;
        }

        File outputFile = new File(mediaStorageDir, filename);
        
        // An existing file is removed first, so the download starts from an empty file.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile), BUFFER_SIZE);
            result = catchAPI.getMedia(catchMedia.src, filesize, bos);
        } catch (Exception e) {
            Log.e(LOGCAT_NAME, "SyncAdapter.fetchMedia() caught an exception", e);
        }
        
        if (result == 1) {
            // Record the downloaded file's path in the given column.
            values.put(column, outputFile.getPath());
            retval = true;
        } else {
            sync_trace("failed to download media ID " + catchMedia.id + " (" + CatchAPI.resultToString(result) + ")");
            tracker.trackEvent("SyncErrors2", "GetMedia", CatchAPI.resultToString(result), 0);
        }
        
        return retval;
    }
    
    /**
     * Pushes one local note or comment to the server according to its node ID and pending op.
     * Returns the note when the item was uploaded, deleted or dropped. Returns null when the row
     * can't be loaded or the server call failed, in which case the row stays pending for a later
     * sync.
     */
    private CatchNote updateRemote(CatchAPI catchAPI,
                                   SyncStatus syncStatus)
    {
        CatchNote catchNote = load(syncStatus);
        CatchNote retval = null;
        
        // The item may have been removed locally in the meantime.
        if (catchNote != null) {
            // Used only in trace messages. A parent ID of -1 marks a top-level note.
            String note_type = catchNote.parentId == -1 ? "note" : "comment";
            int result;
            
            if ("-1".equals(catchNote.id)) {
                // addNote is expected to set catchNote.id to the server's ID on success.
                // updateLocalId then writes it by local row ID, because the row's node ID is still
                // "-1".
                result = catchAPI.addNote(catchNote);
                if (result == 1) {
                    sync_trace("uploaded new local " + note_type + " to server, now with ID " + catchNote.id);
                    updateLocalId(syncStatus, catchNote);
                    retval = catchNote;
                } else if (result == 9) {
                    // The parent note of this comment no longer exists on the server.
                    sync_trace("unable to upload new comment to server, note ID " + catchNote.parentNodeId + " has been deleted");
                    deleteLocal(syncStatus);
                    // The comment can never be uploaded, so the local row is removed. The note is
                    // returned so step 3c queues the parent for a refresh.
                    retval = catchNote;
                } else if (result == 10) {
                    sync_trace("unable to upload new local " + note_type + " to server: over quota");
                    mReceivedOverQuota = true;
                } else {
                    // Consider this to be a temporary error.
                    sync_trace("unable to upload new " + note_type + " (" + CatchAPI.resultToString(result) + ")");
                    tracker.trackEvent("SyncErrors2", "AddNote", CatchAPI.resultToString(result), 0);
                }
            } else if (catchNote.apiPendingOp == 1) {
                result = catchAPI.editNote(catchNote);
                if (result == 1) {
                    sync_trace("uploaded local edit for " + note_type + " ID " + catchNote.id + " to server");
                    updateLocalNodeId(catchNote);
                    retval = catchNote;
                } else if (result == 9) {
                    // The item is gone on the server: upload it again as a new one.
                    result = catchAPI.addNote(catchNote);
                    if (result == 1) {
                        sync_trace("uploaded orphaned " + note_type + " edit as new " + note_type + " ID " + catchNote.id + " to server");
                        deleteLocal(syncStatus);
                        if (catchNote.parentId == -1) {
                            insertLocal(catchNote);
                        } else {
                            insertLocalComment(catchNote, catchNote.parentId);
                        }
                        retval = catchNote;
                    } else {
                        sync_trace("unable to upload orphaned " + note_type + " edit as new note to server (" + CatchAPI.resultToString(result) + ")");
                        tracker.trackEvent("SyncErrors2", "EditNote", CatchAPI.resultToString(result), 0);
                    }
                } else if (result == 10) {
                    sync_trace("unable to upload local edit for " + note_type + " ID " + catchNote.id + ": over quota");
                    mReceivedOverQuota = true;
                }
            } else if (catchNote.apiPendingOp == 2) {
                result = catchAPI.deleteNote(catchNote.id, catchNote.parentNodeId);
                if (result == 1 || result == 9) {
                    // 9: the item no longer exists on the server.
                    sync_trace("uploaded " + note_type + " deletion for note ID " + catchNote.id + " to server");
                    // Removed by node ID, which also matches when several local rows share that
                    // ID.
                    deleteLocal(catchNote);
                    retval = catchNote;
                } else {
                    // Consider this to be a temporary error.
                    sync_trace("unable to upload " + note_type + " deletion to server (" + CatchAPI.resultToString(result) + ")");
                    tracker.trackEvent("SyncErrors2", "DeleteNote", CatchAPI.resultToString(result), 0);
                }
            } else {
                // No known pending operation: drop the local entry.
                sync_trace("removing bogus local " + note_type + " entry");
                deleteLocal(syncStatus);
                retval = catchNote;
            }
        }
        // Set whatever the outcome, including when load returned null.
        mUploadedLocalChanges = true;
        return retval;
    }
    
    /**
     * Deletes every local row with this server node ID through the silent delete URI.
     */
    private void deleteLocal(CatchNote catchNote) {
        mContext.getContentResolver().delete(
                Uri.withAppendedPath(Notes.CONTENT_NODEID_SILENT_DELETE_URI, catchNote.id),
                null,   // selection
                null);  // selectionArgs
    }
    
    /**
     * Deletes one row by its local ID. This is the form needed while the row's node ID is still
     * "-1".
     */
    private void deleteLocal(SyncStatus syncStatus) {
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(Notes.CONTENT_SILENT_DELETE_URI, syncStatus._id),
                null,   // selection
                null);  // selectionArgs
    }
    
    /**
     * Returns the number of media rows deleted. The orphan cleanup in onPerformSync sums this.
     */
    private int deleteLocalMedia(long media_id) {
        return mContext.getContentResolver().delete(
                ContentUris.withAppendedId(Media.CONTENT_SILENT_DELETE_URI, media_id),
                null,   // selection
                null);  // selectionArgs
    }
    
    /**
     * Rewrites the row with the note's values, addressed by local ID. After addNote this is how
     * the row receives its new server node ID.
     */
    private void updateLocalId(SyncStatus syncStatus, CatchNote catchNote) {
        ContentValues values = catchNote.getContentValues();
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Notes.CONTENT_SILENT_URI, syncStatus._id),
                values,  // values
                null,    // selection
                null);   // selectionArgs
    }
    
    /**
     * Resets the reminder before the row is rewritten by node ID. If no local row exists,
     * getIdForNodeId gives -1 and that value is used in the reminder URI.
     */
    private void updateLocalNodeId(CatchNote catchNote) {
        ContentValues values = catchNote.getContentValues();
        
        setLocalReminder(catchNote, getIdForNodeId(catchNote.id));
        
        mContext.getContentResolver().update(
                Uri.withAppendedPath(Notes.CONTENT_NODEID_SILENT_URI, catchNote.id),
                values,  // values
                null,    // selection
                null);   // selectionArgs
    }
    
    /**
     * Inserts a note from server values and returns its new row ID, then schedules its reminder.
     */
    private long insertLocal(CatchNote catchNote) {
        ContentValues values = catchNote.getContentValues();
        Uri uri = mContext.getContentResolver().insert(Notes.CONTENT_SILENT_URI, values);
        long id = ContentUris.parseId(uri);
        
        setLocalReminder(catchNote, id);
        
        return id;
    }
    
    /**
     * parent_id is overwritten with the local parent row ID, which ties the comment to its parent
     * row locally. No reminder is scheduled for comments.
     */
    private void insertLocalComment(CatchNote catchNote, long parentId) {
        ContentValues values = catchNote.getContentValues();
        values.put("parent_id", parentId);
        mContext.getContentResolver().insert(
                Notes.CONTENT_SILENT_URI,  // uri
                values);  // values
    }
    
    /**
     * Always cancels the note's current reminder, then schedules a new one only when the reminder
     * time is in the future. A reminder time of 0 therefore only cancels. Both intents pass
     * REMINDER_UPDATE_DB false, because the row is already written by the sync.
     */
    private void setLocalReminder(CatchNote catchNote, long id) {
        if (catchNote != null) {
            Uri noteUri = ContentUris.withAppendedId(Notes.CONTENT_URI, id);
            
            // Cancel any pending reminder without updating the database.
            Intent intent = new Intent("com.snaptic.obnonor.intent.action.CANCEL_REMINDER", noteUri);
            intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_UPDATE_DB", false);
            mContext.startService(intent);
    
            // Schedule a new reminder if it lies in the future.
            if (catchNote.reminderTime > System.currentTimeMillis()) {
                // Unlike the cancel intent, this one names ReminderService explicitly.
                intent = new Intent("com.snaptic.obnonor.intent.action.SET_REMINDER", noteUri, mContext, ReminderService.class);
                
                StringBuffer line1 = new StringBuffer();
                StringBuffer line2 = new StringBuffer();
                TextUtil.generateNotificationText(mContext, catchNote.text.toString(), line1, line2);
                
                intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_TEXT_1", line1.toString());
                intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_TEXT_2", line2.toString());
                intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_TIME", catchNote.reminderTime);
                intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_TOAST", false);
                intent.putExtra("com.snaptic.obnonor.intent.extra.REMINDER_UPDATE_DB", false);
                mContext.startService(intent);
            }
        }
    }
    
    /**
     * True when any local row carries this server node ID.
     */
    private boolean existsLocal(String nodeId) {
        boolean retval = false;
        Uri existingNoteUri = Uri.withAppendedPath(Notes.CONTENT_NODEID_URI,
                nodeId);

        Cursor c = mContext.getContentResolver().query(
                existingNoteUri,
                new String[] { "_id" },  // projection
                null,  // selection
                null,  // selectionArgs
                null);

        if (c != null) {
            if (c.moveToFirst()) {
                retval = true;
            }
            c.close();
        }
        return retval;
    }
    
    /**
     * Rebuilds a CatchNote from the row with the given local ID, or returns null when no such row
     * exists. Deleted rows are returned, so pending deletions can still be uploaded.
     */
    private CatchNote load(SyncStatus syncStatus) {
        CatchNote catchNote = null;
        
        // Note: The following query references NotePad.Notes.CONTENT_SHOW_DELETED_URI instead
        //       of one of the standard views thus deleted items are also returned in this query.
        
        Cursor cursor = mContext.getContentResolver().query(
                Notes.CONTENT_SHOW_DELETED_URI,
                PROJECTION_NOTE,  // projection
                "_id = ?",  // selection
                new String[] { Long.toString(syncStatus._id) },  // selectionArgs
                null);  // sortOrder
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxNodeId = cursor.getColumnIndex("nodeid");
                final int idxParentId = cursor.getColumnIndex("parent_id");
                final int idxSource = cursor.getColumnIndex("source");
                final int idxSourceUrl = cursor.getColumnIndex("source_url");
                final int idxCreated = cursor.getColumnIndex("created");
                final int idxModified = cursor.getColumnIndex("timestamp");
                final int idxReminder = cursor.getColumnIndex("reminder");
                final int idxText = cursor.getColumnIndex("text");
                final int idxNoteMode = cursor.getColumnIndex("note_mode");
                final int idxLatitude = cursor.getColumnIndex("latitude");
                final int idxLongitude = cursor.getColumnIndex("longitude");
                final int idxAltitude = cursor.getColumnIndex("altitude");
                final int idxSpeed = cursor.getColumnIndex("speed");
                final int idxBearing = cursor.getColumnIndex("bearing");
                final int idxAccuracyPosition = cursor.getColumnIndex("accuracy_position");
                final int idxAccuracyAltitude = cursor.getColumnIndex("accuracy_altitude");
                final int idxServerModified = cursor.getColumnIndex("server_modified_at");
                final int idxApiPendingOp = cursor.getColumnIndex("api_pending_op");
                final int idxAnnotationStarred = cursor.getColumnIndex("annotation_starred");
                
                final String nodeid = cursor.getString(idxNodeId);
                final long parentId = cursor.getLong(idxParentId);
                final String source = cursor.getString(idxSource);
                final String sourceUrl = cursor.getString(idxSourceUrl);
                final long created = cursor.getLong(idxCreated);
                final long modified = cursor.getLong(idxModified);
                final long reminder = cursor.getLong(idxReminder);
                final String note = cursor.getString(idxText);
                final String noteMode = cursor.getString(idxNoteMode);
                final double latitude = cursor.getDouble(idxLatitude);
                final double longitude = cursor.getDouble(idxLongitude);
                final double altitude = cursor.getDouble(idxAltitude);
                final double speed = cursor.getDouble(idxSpeed);
                final double bearing = cursor.getDouble(idxBearing);
                final double accuracyPosition = cursor.getDouble(idxAccuracyPosition);
                final double accuracyAltitude = cursor.getDouble(idxAccuracyAltitude);
                // Read as a 32-bit int and widened to long.
                final long serverModified = cursor.getInt(idxServerModified);
                final int apiPendingOp = cursor.getInt(idxApiPendingOp);
                // A NULL in the database becomes -1, so it stays distinct from 0 and 1.
                final int annotationStarred = cursor.isNull(idxAnnotationStarred) ? -1 : cursor.getInt(idxAnnotationStarred);
                
                String parentNodeId = null;
                
                // For a comment, look up the parent note's node ID.
                if (parentId != -1) {
                    Uri existingComment = ContentUris.withAppendedId(Notes.CONTENT_URI, parentId);
                    Cursor cursor2 = mContext.getContentResolver().query(
                            existingComment,
                            new String[] { "nodeid" },  // projection
                            null,  // selection
                            null,  // selectionArgs
                            null);
                    
                    if (cursor2 != null) {
                        if (cursor2.moveToFirst()) {
                            final int idxParentNodeId = cursor2.getColumnIndex("nodeid");
                            parentNodeId = cursor2.getString(idxParentNodeId);
                        }
                        
                        cursor2.close();
                    }                
                }
                
                catchNote = new CatchNote.Builder()
                    .id(nodeid)
                    .parentId(parentId)
                    .parentNodeId(parentNodeId)
                    .source(source)
                    .sourceUrl(sourceUrl)
                    .creationTime(created)
                    .modificationTime(modified)
                    .reminderTime(reminder)
                    .text(note)
                    .mode(noteMode)
                    .latitude(latitude)
                    .longitude(longitude)
                    .altitude(altitude)
                    .speed(speed)
                    .bearing(bearing)
                    .accuracyPosition(accuracyPosition)
                    .accuracyAltitude(accuracyAltitude)
                    .serverModifiedAt(serverModified)
                    .apiPendingOp(apiPendingOp)
                    .annotationStarred(annotationStarred)
                    .build();
            }
            cursor.close();
        }
        return catchNote;
    }
    
    /**
     * True when the row's api_pending_op is non-zero. A row that can't be loaded counts as
     * unmodified, and onPerformSync then deletes it.
     */
    private boolean isLocalModified(SyncStatus syncStatus) {
        boolean retval = false;
        CatchNote catchNote = load(syncStatus);
        if (catchNote != null) {
            retval = catchNote.apiPendingOp != 0 ? true : false;
        }
        return retval;
    }
    
    /**
     * The same test by server node ID, used for downloaded comments. An unknown ID gives false.
     */
    private boolean isLocalModified(String nodeIdString) {
        boolean retval = false;
        Uri uri = Uri.withAppendedPath(Notes.CONTENT_NODEID_URI, nodeIdString);
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                new String[] { "api_pending_op" },  // projection
                null, // selection
                null, // selectionArgs
                null);  // sortOrder
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxApiPendingOp = cursor.getColumnIndex("api_pending_op");
                final int pendingOp = cursor.getInt(idxApiPendingOp);
                retval = pendingOp != 0 ? true : false;
            }
            cursor.close();
        }
        return retval;
    }
    
    /**
     * Returns the local row ID for a server node ID, or -1 when no row has it.
     */
    private long getIdForNodeId(String nodeId) {
        long retval = -1;
        Uri uri = Uri.withAppendedPath(Notes.CONTENT_NODEID_URI, nodeId);
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                new String[] { "_id" },  // projection
                null, // selection
                null, // selectionArgs
                null);  // sortOrder
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxId = cursor.getColumnIndex("_id");
                retval = cursor.getLong(idxId);
            }
            cursor.close();
        }
        return retval;
    }
    
    /**
     * Wraps getSyncV2. Any result other than 1 returns null, which onPerformSync treats as a
     * failed sync. Exceptions pass straight through.
     */
    private List<SyncStatus> getSyncStatusRemote(CatchAPI catchAPI) throws JSONException, Exception, ParseException, IOException, AuthenticationException {
        final List<SyncStatus> result;
        final List<SyncStatus> syncStatusList;
        
        result = new ArrayList<SyncStatus>();
        int retval = catchAPI.getSyncV2(result);
        
        if (retval != 1) {
            syncStatusList = null;
        } else {
            syncStatusList = result;
        }
        
        return syncStatusList;
    }
    
    /**
     * One SyncStatus per top-level note, deleted rows included. The list is unsorted, and
     * onPerformSync sorts it.
     */
    private List<SyncStatus> getSyncStatusLocal() {
        final List<SyncStatus> syncStatusList;
        
        syncStatusList = new ArrayList<SyncStatus>();
        // Note: The following query references NotePad.Notes.CONTENT_SHOW_DELETED_URI instead
        //       of one of the standard views thus deleted items are also returned in this query.
        Cursor cursor = mContext.getContentResolver().query(
                Notes.CONTENT_SHOW_DELETED_URI,  // uri
                PROJECTION_SYNC,  // projection
                "parent_id = -1",  // selection
                null,  // selectionArgs
                null);  // sortOrder

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxId = cursor.getColumnIndex("_id");
                final int idxNodeId = cursor.getColumnIndex("nodeid");
                final int idxServerModified = cursor.getColumnIndex("server_modified_at");
                final int idxPendingOp = cursor.getColumnIndex("api_pending_op");
                
                do {
                    final long id = cursor.getLong(idxId);
                    final String nodeId = cursor.getString(idxNodeId);
                    final long serverModified = cursor.getLong(idxServerModified);
                    final int apiPendingOp = cursor.getInt(idxPendingOp);
                    syncStatusList.add(new SyncStatus(id, nodeId, serverModified, apiPendingOp));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return syncStatusList;
    }

    /**
     * Only comments (parent_id != -1) that have a pending operation are listed.
     */
    private List<SyncStatus> getSyncStatusLocalComments() {
        final List<SyncStatus> syncStatusList;
        
        syncStatusList = new ArrayList<SyncStatus>();
        // Note: The following query references NotePad.Notes.CONTENT_SHOW_DELETED_URI instead
        //       of one of the standard views thus deleted items are also returned in this query.
        Cursor cursor = mContext.getContentResolver().query(
                Notes.CONTENT_SHOW_DELETED_URI,  // uri
                PROJECTION_SYNC,  // projection
                "parent_id != -1 AND api_pending_op != 0",  // selection
                null,  // selectionArgs
                null);  // sortOrder

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idxId = cursor.getColumnIndex("_id");
                final int idxNodeId = cursor.getColumnIndex("nodeid");
                final int idxServerModified = cursor.getColumnIndex("server_modified_at");
                final int idxPendingOp = cursor.getColumnIndex("api_pending_op");
                
                do {
                    final long id = cursor.getLong(idxId);
                    final String nodeId = cursor.getString(idxNodeId);
                    final long serverModified = cursor.getLong(idxServerModified);
                    final int apiPendingOp = cursor.getInt(idxPendingOp);
                    syncStatusList.add(new SyncStatus(id, nodeId, serverModified, apiPendingOp));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return syncStatusList;
    }

    /**
     * True only for a non-empty path outside unmounted external storage whose file is absent or
     * has zero length. A null or empty path gives false. So does any path under the external
     * storage directory while that storage isn't mounted, so media on a removed card is neither
     * orphaned nor downloaded again.
     */
    private boolean isMediaFileMissing(String filename) {
        boolean retval;
        
        // Files on unmounted external storage are not reported as missing.
        if (filename != null && filename.length() > 0) {
            if (!(filename.startsWith(Environment.getExternalStorageDirectory().getPath()) &&
                  !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
            {
                File file = new File(filename);
                
                retval = file == null || !file.exists() || file.length() == 0;
            } else {
                retval = false;
            }
        } else {
            retval = false;
        }
        
        return retval;
    }

    /**
     * Media work is allowed only when the preferred media directory can be written.
     */
    private boolean isMediaStorageWritable() {
        File mediaStorageDir = NotePreferences.getPreferredMediaStorageDir(mContext);
        return mediaStorageDir.canWrite();
    }

    /**
     * Debug trace, printed only when the logging preference was set when this adapter was
     * constructed.
     */
    private void sync_trace(String msg) {
        if (mLoggingEnabled) {
            Log.d(LOGCAT_NAME, msg);
        }
    }

    /**
     * Returns 0 when logging is off, so timing code costs nothing and every logged duration would
     * read 0.
     */
    private long sync_timestamp() {
        long retval = 0;
        if (mLoggingEnabled) {
            retval = System.currentTimeMillis();
        }
        return retval;
    }
}
