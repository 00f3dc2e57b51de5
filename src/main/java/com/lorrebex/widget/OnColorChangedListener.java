/*
 * Callback that receives a space id and its newly chosen color code.
 */
package com.lorrebex.widget;

public interface OnColorChangedListener {
	void onColorChanged(long spaceId, String colorCode);
}
