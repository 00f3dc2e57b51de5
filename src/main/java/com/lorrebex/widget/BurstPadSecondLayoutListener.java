/*
 * Binds the pad's views on the next global layout, then removes itself from the observer, so it
 * runs once per registration.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;

class BurstPadSecondLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BurstPad pad;

    BurstPadSecondLayoutListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onGlobalLayout() {
        this.pad.bindViews();
        this.pad.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
