package com.lorrebex.widget;

/**
 * Callback interface for selecting a color
 */
public interface OnSwatchSelectedListener {
	/**
	 * Called with the colorCode of the chosen swatch.
	 */
	void onSwatchSelected(String colorCode);
}
