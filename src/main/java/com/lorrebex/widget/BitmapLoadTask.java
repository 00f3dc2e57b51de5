package com.lorrebex.widget;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.obnonor.notes.R;
import com.obnonor.util.BitmapUtils;

/**
 * responsible for loading bitmaps for photo attachments in the background.
 */
class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * The view in which attachment will display.
     */
    final PhotoView photoView;

    /**
     * Prepares an AsyncTask that will load a bitmap onto a PhotoView.
     *
     * @param photoView the view that will display the photo
     */
    BitmapLoadTask(PhotoView photoView) {
        // The task holds the view directly and reads the view's fields from both the worker thread
        // and the UI thread.
        this.photoView = photoView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }

    @Override
    protected void onCancelled() {
        // The view's task reference is cleared only while it still points at this task, so a newer
        // load assigned to the view is kept.
        if (photoView.loadTask == this) {
            photoView.loadTask = null;
        }
        photoView.logMessage("Load cancelled: " + photoView.info.localId);
    }

    protected Bitmap loadBitmap(Void... params) {

        Bitmap bitmap = null;

        // Without decode options nothing is decoded and the task returns null, which showBitmap
        // treats as a failed load.
        if (photoView.decodeOptions != null) {

            photoView.logMessage("Loading bitmap: " + photoView.info.localId);
            final int viewWidth = photoView.getExpectedFinalWidth();
            final int viewHeight = photoView.getExpectedFinalHeight();

            String closestMatch = BitmapUtils.pickClosestPath(viewWidth, viewHeight,
                new String[]{photoView.info.extra, photoView.info.source, photoView.info.sourceId,
                    photoView.info.lastAction});

            // When no scaled copy is picked, the original file is decoded instead.
            if (closestMatch == null) {
                closestMatch = photoView.file.getAbsolutePath();
            }

            // load bitmap only once a permit has been acquired
            try {
                // loadPermits is shared by every PhotoView, so this bounds how many decodes run at
                // once across all views.
                PhotoView.loadPermits.acquire();
            } catch (InterruptedException interrupted) {
                Log.e(photoView.activity.getString(R.string.app_name), "Interrupted while waiting for photo load semaphore.",
                    interrupted);
                // No permit was acquired, so none is released on this path.
                return bitmap;
            }

            try {
                bitmap = BitmapUtils.loadScaled(closestMatch, viewWidth, viewHeight);
            } finally {
                PhotoView.loadPermits.release();
            }
        }

        return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            photoView.bitmap = bitmap;  //keep a reference to the loaded bitmap
            photoView.setImageBitmap(photoView.bitmap);
            if (photoView.loadingView != null) { //hide the loading view now
                photoView.loadingView.setVisibility(View.GONE);
            }
            photoView.logMessage("Bitmap loaded: " + photoView.info.localId);
        } else {
            // A null bitmap leaves the view's image unchanged and sets skipLoad on the view.
            Log.e(photoView.getContext().getString(R.string.app_name), "unable to set image into view; no bitmap " +
                "returned on load for: " + ((photoView.file == null) ? photoView.file : photoView.file.getAbsolutePath()));
            photoView.skipLoad = true;
        }

        // Cleared on success and on failure alike.
        photoView.loadTask = null; //load complete, clear use of task

    }
}
