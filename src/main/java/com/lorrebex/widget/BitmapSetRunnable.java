/*
 * Defers a bitmap change on an ImageViewTouch; when run, it passes the captured bitmap and recycle
 * flag to setBitmap.
 */
package com.lorrebex.widget;

import android.graphics.Bitmap;

class BitmapSetRunnable implements Runnable {

    final ImageViewTouch touch;
    final Bitmap bitmap;
    final boolean recycle;

    BitmapSetRunnable(ImageViewTouch touch, Bitmap bitmap, boolean recycle) {
        this.touch = touch;
        this.bitmap = bitmap;
        this.recycle = recycle;
    }

    @Override
    public void run() {
        touch.setBitmap(bitmap, recycle);
    }
}
