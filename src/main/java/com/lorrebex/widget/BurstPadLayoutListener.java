/*
 * On the pad's next global layout, binds its views and then unregisters itself, so the binding
 * runs once per registration.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;

class BurstPadLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final BurstPad pad;

    BurstPadLayoutListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onGlobalLayout() {
        this.pad.bindViews();
        this.pad.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
