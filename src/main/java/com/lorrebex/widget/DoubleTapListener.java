/*
 * Toggles zoom on a double tap. An ImageViewTouch scaled above 2 animates back to scale 1, and any
 * other scale animates to 4, centred on the tap point, with a duration argument of 500.
 */
package com.lorrebex.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    final ImageViewTouch touch;

    DoubleTapListener(ImageViewTouch touch) {
        this.touch = touch;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (touch.getScale() > 2.0F) {
            touch.zoomToAnimated(1f, e.getX(), e.getY(), 500.0F);
        } else {
            touch.zoomToAnimated(4.0F, e.getX(), e.getY(),
                    500.0F);
        }
        // Returning true consumes the double-tap event.
        return true;

    }
}
