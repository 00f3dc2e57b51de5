/*
 * A long press on a photo only notifies the note, when present, of the interaction.
 */
package com.lorrebex.widget;

import android.view.View;

class ImageLongClickListener implements View.OnLongClickListener {

    final PhotoView photoView;

    ImageLongClickListener(PhotoView photoView) {
        this.photoView = photoView;
    }

    public boolean onLongClick(View v) {
        if (photoView.note != null) {
            photoView.note.onPhotoInteraction();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
