package com.lorrebex.widget;

import android.view.ScaleGestureDetector;

/**
 * Zooms an ImageViewTouch with a two-finger pinch, around the fingers' focus point.
 */
class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	final ImageViewTouch touch;

	PinchScaleListener(ImageViewTouch touch) {
		this.touch = touch;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = touch.getScale() * detector.getScaleFactor();
		scale = Math.max(ImageViewTouch.MIN_SCALE, Math.min(ImageViewTouch.MAX_SCALE, scale));
		touch.zoomTo(scale, detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Pinched below the whole image: spring back to 1 (ScaleHandler's message 1).
		if (touch.getScale() < 1.0F) {
			touch.scaleHandler.sendEmptyMessage(1);
		}
	}
}
