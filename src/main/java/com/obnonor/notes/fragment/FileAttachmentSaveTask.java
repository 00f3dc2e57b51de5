/*
 * Copies a picked file into the app's media folder and attaches it to an existing note. In the
 * background it inserts a media row for the note id passed as the first parameter. It then copies
 * the source URI to a new file and updates the row with that file's path and size. Back on the
 * main thread it shows a toast if a step failed, requests a sync and dismisses the dialog passed
 * in.
 */
package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.FileUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FileAttachmentSaveTask extends AsyncTask<Long, Void, Void> {
    
    private Context context;
    
    private Uri uri;
    
    private String mimeType;
    
    private boolean voiceHint;
    
    /**
     * Error string resource shown when the task ends; -1 means no error was recorded.
     */
    private int errorResId = -1;
    
    /**
     * Matches each character other than digits, letters, underscore, parentheses, percent, hyphen
     * and dot, so these are stripped from the name. For example, "my photo #1.jpg" becomes
     * "myphoto1.jpg".
     */
    private final Pattern invalidChars = Pattern.compile("[^0-9_a-zA-Z\\(\\)\\%\\-\\.]");
    
    private AlertDialog dialog;

    protected Void insertAttachment(Long... params) {
        long noteId = params[0];
        // Without a context nothing is inserted and no error is recorded.
        if (this.context != null) {
            String lastSegment = this.uri.getLastPathSegment();
            String fileName;
            // A URI with no path segments gets the default attachment prefix string as its name.
            if (lastSegment == null) {
                fileName = this.context.getString(R.string.default_attachment_prefix);
            } else {
                Matcher matcher = this.invalidChars.matcher(lastSegment);
                fileName = matcher.replaceAll("");
            }
            ContentValues values = new ContentValues();
            values.clear();
            values.put("media_api_id", "-1");
            values.put("media_mime_type", this.mimeType);
            values.put("media_created_at", Long.valueOf(System.currentTimeMillis()));
            values.put("filename", fileName);
            // The voice hint column is written only when voiceHint is true; otherwise it is left
            // out of the insert.
            if (this.voiceHint) {
                values.put("voice_hint", Integer.valueOf(1));
            }
            ContentResolver resolver = this.context.getContentResolver();
            Uri itemUri = resolver.insert(
                    ContentUris.withAppendedId(
                            NotesContract.ADD_MEDIA_FOR_NOTE_URI,
                            noteId),
                    values);
            // The file is copied only after the media row exists, so the update has a row to write
            // the stored path and the copied length into.
            if (itemUri != null) {
                File mediaDir = NotePreferencesController.getMediaDirFile(this.context);
                File fileToCreate = FileUtils.createDestinationFile(
                        this.context,
                        mediaDir,
                        fileName,
                        this.mimeType);
                if (FileUtils.copyUriToFile(
                        this.context, this.uri, fileToCreate)) {
                    values.clear();
                    values.put("media_original", fileToCreate.getPath());
                    values.put("media_size", Long.valueOf(fileToCreate.length()));
                    resolver.update(itemUri,
                            values,
                            null, null);
                } else {
                    Log.e(this.context.getString(R.string.app_name),
                            "unable to move file attachment from " + this.uri.toString() + " to "
                                    + fileToCreate.getAbsolutePath());
                    // On a failed copy the inserted media row stays, holding only the fields set
                    // at insert time, and the copy-failed message is queued for the toast.
                    this.errorResId = R.string.file_capture_copy_failed;
                }
            } else {
                Log.e(this.context.getString(R.string.app_name),
                        "unable to insert file attachment into database");
                this.errorResId = R.string.file_capture_copy_failed;
            }
        }
        return null;
    }

    protected void finishAttachment(Void result) {
        if (this.errorResId != -1) {
            Toast.makeText(this.context, this.errorResId, Toast.LENGTH_LONG).show();
        }
        // A sync is requested whether or not an error was recorded.
        SyncService.startSyncIfEnabled(this.context);
        // Any exception thrown while dismissing is swallowed, so the task still finishes.
        try {
            this.dialog.dismiss();
        } catch (Exception localException) {
        	
        }
    }

    /**
     * The dialog given here is the one dismissed when the task finishes; voiceHint controls the
     * voice hint column.
     */
    public FileAttachmentSaveTask(Context context, Uri uri, String mimeType,
                                  boolean voiceHint, AlertDialog dialog) {
        this.context = context;
        this.uri = uri;
        this.mimeType = mimeType;
        this.voiceHint = voiceHint;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground(Long... params) {
        return insertAttachment(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishAttachment(result);
    }
}
