/*
 * Moves media files between the app's internal files directory and an external media directory;
 * the "imagemover_destination" extra chooses the direction. onCreate leaves early unless storage
 * is mounted and writable, the target is "int" or "ext", no sync is running and both directories
 * are usable. It then queries the media rows with a path under the source directory and sends
 * message 0 to MediaMoveHandler. computeMediaSize walks that cursor to fill the list of files to
 * move and its iterator, sets the progress bar's maximum to the byte total and, for image rows,
 * records one path per media id. The cursor stays open until onDestroy.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Activity intended to move media between internal memory and external storage.
 */
public class MediaMover extends Activity {

    private static final String[] PROJECTION =
        new String[] {
            "_id",
            "image_thumb",
            "image_medium",
            "image_large",
            "media_original",
            "media_mime_type"
        };

    long currentMediaId = -1;
    HashMap<Long, String> mediaPathsById = new HashMap<Long, String>();
    private ArrayList<MediaMoveItem> items = new ArrayList<MediaMoveItem>();

    ImageView imageView;
    ProgressBar progressBar;
    TextView textView;

    Handler handler = new MediaMoveHandler(this);

    private Cursor cursor;
    long fileCount;
    long movedCount;
    long bytesMoved;
    long requiredBytes;
    long startTime;
    File targetDir;
    private File sourceDir;
    ListIterator<MediaMoveItem> itemIterator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediamover);
        setTitle(R.string.mediamover_title);

        imageView = (ImageView) findViewById(R.id.mediamover_image);
        progressBar = (ProgressBar) findViewById(R.id.mediamover_progress);
        textView = (TextView) findViewById(R.id.mediamover_text);

        Intent launchIntent = getIntent();
        // Must be "int" or "ext"; any other value, or a missing extra, makes the activity finish
        // at once.
        String target = launchIntent.getStringExtra("imagemover_destination");

        // obtain SharedPreferences for Activity
        String sdState = Environment.getExternalStorageState();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A true "sync_service_syncing" preference also stops the move before anything is queried.
        if(!sdState.equals(Environment.MEDIA_MOUNTED) || 
                !Environment.getExternalStorageDirectory().canWrite() ||
                (!"int".equals(target) &&
                        !"ext".equals(target)) ||
                        prefs.getBoolean("sync_service_syncing", false)) {
            finish();
            return;
        }

        // The image view is a square of the thumbnail size, and the progress bar is set to the
        // same width.
        int thumbSize = BitmapUtils.getThumbnailSize(
                BitmapUtils.getScreenDensity(this), true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                thumbSize, thumbSize);
        imageView.setLayoutParams(layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(
                thumbSize, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(layoutParams);

        // figure which direction we are moving between
        if("ext".equals(target)) {
            // Only "ext" and "int" reach this point, so the else branch is the move from external
            // storage back to internal.
            sourceDir = getFilesDir();
            targetDir = FileUtils.getExternalMediaDir(this);
        } else {
            sourceDir = FileUtils.getExternalMediaDir(this);
            targetDir = getFilesDir();
        }

        // check the directories
        if(sourceDir == null || !sourceDir.exists() || !sourceDir.canRead() ||
                targetDir == null || !targetDir.exists() || !targetDir.canWrite()) {
            finish();
            return;
        }

        // Each path column is matched as a prefix, so a source path "/x/files" matches
        // "/x/files/a.jpg" in any of the four columns.
        final String selection = "image_thumb LIKE '" + sourceDir.getPath() + "%' OR " + 
                "image_medium LIKE '" + sourceDir.getPath() + "%' OR " + 
                "image_large LIKE '" + sourceDir.getPath() + "%' OR " + 
                "media_original LIKE '" + sourceDir.getPath() + 
                "%'";

        cursor = getContentResolver().query(MediaContract.MEDIA_URI, PROJECTION, selection, null, null);
        // With no matching rows there is nothing to move, so the activity closes.
        if(cursor == null || cursor.getCount() == 0) {
            finish();
            return;
        }

        // Message 0 starts the handler's work; the fields set above must be ready before it runs.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((NotesApplication) getApplication()).markActive();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is held open after onCreate so computeMediaSize can walk it later. The check
        // covers runs that finished before the query.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // make search and back buttons not do anything
        if(keyCode == KeyEvent.KEYCODE_SEARCH || 
                keyCode == KeyEvent.KEYCODE_BACK) {
            // Back and search are swallowed so the activity can't be left while files are being
            // moved.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // make search and back buttons not do anything
        if(keyCode == KeyEvent.KEYCODE_SEARCH || 
                keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    final long computeMediaSize() {
        long totalByteSize = 0l;

        // With no cursor or no rows, the loop is skipped and the list stays as it was before,
        // leaving the total at 0.
        if (cursor != null && cursor.moveToFirst()) {
            final int ID_COL = cursor.getColumnIndex("_id");
            final int THUMB_IMAGE_COL = cursor.getColumnIndex(
                    "image_thumb");
            final int MEDIUM_IMAGE_COL = cursor.getColumnIndex(
                    "image_medium");
            final int LARGE_IMAGE_COL = cursor.getColumnIndex(
                    "image_large");
            final int MEDIA_ORIGINAL_COL = cursor.getColumnIndex(
                    "media_original");
            final int MEDIA_MIME_TYPE_COL = cursor.getColumnIndex(
                    "media_mime_type");

            long mediaId;
            String thumbPath, mediumPath, largePath, mediaPath, mimeType;
            File mediaFile;

            // Cleared so that a repeated call does not add the same files twice.
            items.clear();
            do {
                // process one row of cursor
                mediaId = cursor.getLong(ID_COL);
                thumbPath = cursor.getString(THUMB_IMAGE_COL);
                mediumPath = cursor.getString(MEDIUM_IMAGE_COL);
                largePath = cursor.getString(LARGE_IMAGE_COL);
                mediaPath = cursor.getString(MEDIA_ORIGINAL_COL);
                mimeType = cursor.getString(MEDIA_MIME_TYPE_COL);

                // only count files that exist
                if(mediaPath != null && mediaPath.length() > 0 &&
                        (mediaFile = new File(mediaPath)) != null && mediaFile.exists()) {
                    totalByteSize += mediaFile.length();
                    items.add(new MediaMoveItem(mediaPath, mediaId, "media_original"));
                } else {
                    mediaPath = null;
                }

                if(largePath != null && largePath.length() > 0) {
                    // only count files that exist
                    mediaFile = new File(largePath);
                    if(mediaFile != null && mediaFile.exists()) {
                        totalByteSize += mediaFile.length();
                        items.add(new MediaMoveItem(largePath, mediaId, "image_large"));
                        // Paths are checked from largest to smallest (original, large, medium,
                        // thumb), and each existing one overwrites mediaPath. For example, a row
                        // with the original missing and large and thumb present adds [large,
                        // thumb] and leaves mediaPath as the thumb.
                        mediaPath = largePath;
                    }
                }

                if(mediumPath != null && mediumPath.length() > 0) {
                    // only count files that exist
                    mediaFile = new File(mediumPath);
                    if(mediaFile != null && mediaFile.exists()) {
                        totalByteSize += mediaFile.length();
                        items.add(new MediaMoveItem(mediumPath, mediaId, "image_medium"));
                        mediaPath = mediumPath;
                    }
                }

                if(thumbPath != null && thumbPath.length() > 0) {
                    // only count files that exist
                    mediaFile = new File(thumbPath);
                    if(mediaFile != null && mediaFile.exists()) {
                        totalByteSize += mediaFile.length();
                        items.add(new MediaMoveItem(thumbPath, mediaId, "image_thumb"));
                        mediaPath = thumbPath;
                    }
                }

                // Non-image rows record nothing. An image row with no existing file records null.
                if(mimeType != null && mimeType.startsWith("image/")) {
                    // remember the smallest existing image file for this media
                    mediaPathsById.put(mediaId, mediaPath);
                }
            } while (cursor.moveToNext());
        } // nothing else to do if there are no media on the filesystem

        itemIterator = items.listIterator();
        // The progress bar counts bytes, so each moved file can advance it by its length.
        progressBar.setMax((int) totalByteSize);
        return totalByteSize;
    }
}
