/*
 * Steps an animated zoom on an ImageViewTouch and reposts itself on the view's handler until the
 * duration has passed.
 */
package com.lorrebex.widget;

class ZoomAnimationRunnable implements Runnable {

    final ImageViewTouch touch;
    final float duration;
    final long startTime;
    final float startScale;
    final float scaleDelta;
    final float x;
    final float y;

    ZoomAnimationRunnable(ImageViewTouch touch, float duration,
                          long startTime, float startScale, float scaleDelta, float x, float y) {
        this.touch = touch;
        this.duration = duration;
        this.startTime = startTime;
        this.startScale = startScale;
        this.scaleDelta = scaleDelta;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // Elapsed milliseconds are capped at duration, and scaleDelta acts as a per-millisecond
        // rate. For example, start 1, delta 0.006 and duration 500 give 2.5 at 250 ms and exactly
        // 4 at the end.
        float currentMs = Math.min(duration, now - startTime);
        float newScale = startScale + scaleDelta * currentMs;
        touch.zoomTo(newScale, x, y);
        // keep stepping until the duration has elapsed
        if (currentMs < duration) {
            touch.handler.post(this);
        }
    }
}
