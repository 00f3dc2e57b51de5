/*
 * On a global layout of the color picker, copies swatchFrame3's measured width into its height, so
 * a frame 120 px wide becomes 120 px tall.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

// Makes the frame square once its width is known.
class SquareHeightListenerD implements ViewTreeObserver.OnGlobalLayoutListener {
    final ColorPickerView host;

    SquareHeightListenerD(ColorPickerView picker) {
        this.host = picker;
    }

    @Override
    public void onGlobalLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.host.swatchFrame3.getLayoutParams();
        layoutParams.height = this.host.swatchFrame3.getWidth();
        this.host.swatchFrame3.setLayoutParams(layoutParams);
        // Unregistering is needed because setLayoutParams requests a new layout, which would
        // otherwise call this listener again.
        this.host.swatchFrame3.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
