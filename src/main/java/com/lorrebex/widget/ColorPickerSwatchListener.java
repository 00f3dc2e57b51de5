/*
 * Swatch listener that reports a chosen color, with the picker's space id, to the picker's
 * listener and then marks that swatch selected.
 */
package com.lorrebex.widget;

class ColorPickerSwatchListener implements OnSwatchSelectedListener {

	final ColorPicker picker;
	
	ColorPickerSwatchListener(ColorPicker picker){
		this.picker = picker;
	}

	@Override
	public void onSwatchSelected(String colorCode) {
		
		// The listener is optional; the palette is updated even when none is set.
		if(picker.pickerListener != null)
			picker.pickerListener.onColorChanged(picker.spaceId, colorCode);
		
		// update selected color in swatch
		picker.palette.setSelectedSwatch(colorCode);
	}

}
