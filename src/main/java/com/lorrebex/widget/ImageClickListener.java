/*
 * Handles a tap on a photo. It first notifies the note, if one is set. It then opens the image
 * viewer activity only when the zoom media file exists on disk, and otherwise shows a toast and
 * logs why. The click is tracked after any of these branches.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obnonor.notes.R;
import com.obnonor.notes.ViewImage;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.BitmapUtils;

import java.io.File;

class ImageClickListener implements View.OnClickListener {

    final PhotoView photoView;

    ImageClickListener(PhotoView photoView) {
        this.photoView = photoView;
    }

    public void onClick(View v) {
        // note may be null; the interaction callback is skipped then.
        if (photoView.note != null) {
            photoView.note.onPhotoInteraction();
        }
        
        // A null path means no media file was found for this local id, which leads to the second
        // error branch.
        String file = BitmapUtils.getMediaPath(photoView.getContext(),
                photoView.info.localId, "imagezoom");
        if (file != null) {
            File f = new File(file);
            if (f.exists()) {
                // The intent's data URI carries imageId, while the extra carries localId, so the
                // viewer gets both ids.
                Uri uri = ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI,
                        photoView.imageId);
                Intent intent = new Intent(null, uri, photoView.activity,
                        ViewImage.class);
                intent.putExtra("com.obnonor.notes.ViewImage.extra.ID",
                                photoView.info.localId);
                photoView.activity.startActivity(intent);
            } else {
                Toast.makeText(photoView.context, R.string.toast_image_file_not_found,
                        Toast.LENGTH_LONG).show();
                Log.e(photoView.getContext().getString(R.string.app_name),
                        "unable to launch imageviewer; file " + f.getAbsolutePath() +
                        " does not exist");
            }
        } else {
            Toast.makeText(photoView.context, R.string.toast_image_not_found, Toast.LENGTH_LONG)
                    .show();
            Log.e(photoView.getContext().getString(R.string.app_name),
                    "unable to launch imageviewer; no files for image found");
        }
        // Runs after every branch, so taps that fail to open the viewer are still tracked as
        // clicks.
        photoView.trackEvent("Image", "Clicked", 0L);
    }
}
