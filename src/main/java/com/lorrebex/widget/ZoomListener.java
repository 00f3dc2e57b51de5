package com.lorrebex.widget;

/**
 * Told by an ImageViewTouch whenever its zoom or pan changes.
 */
public interface ZoomListener {

	/**
	 * @param position horizontal pan position, from 0 (left edge shown) to 1 (right edge shown);
	 *            0 while the image fits the width
	 * @param scale the zoom, 1 when the image is shown whole
	 */
	void onPositionChanged(float position, float scale);
}
