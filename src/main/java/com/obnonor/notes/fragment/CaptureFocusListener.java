/*
 * Shows the capture fragment's tags while the observed view has focus and hides them when it loses
 * focus.
 */
package com.obnonor.notes.fragment;

import android.view.View;

class CaptureFocusListener implements View.OnFocusChangeListener {
    final CaptureFragment fragment;
    CaptureFocusListener(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.fragment.setTagsVisible(hasFocus);
    }
}
