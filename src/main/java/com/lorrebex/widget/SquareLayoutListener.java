/*
 * A one-shot global-layout listener that makes swatchFrame0 as tall as it is wide.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * makes the first swatch frame square.
 */
class SquareLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ColorPickerView colorPicker;

    SquareLayoutListener(ColorPickerView colorPicker) {
        this.colorPicker = colorPicker;
    }

    @Override
    public void onGlobalLayout() {
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) colorPicker.swatchFrame0.getLayoutParams();
        parms.height = colorPicker.swatchFrame0.getWidth();
        colorPicker.swatchFrame0.setLayoutParams(parms);
        ViewTreeObserver observer = colorPicker.swatchFrame0.getViewTreeObserver();

        // Removing itself stops it from running again on the layout pass its own setLayoutParams
        // triggers, and on every later pass.
        observer.removeGlobalOnLayoutListener(this);
    }
}
