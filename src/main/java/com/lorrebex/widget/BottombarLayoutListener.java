/*
 * Completes NovaBottombar setup after a global layout pass. It looks up the two background views
 * and the button container, refreshes the click listeners, and adds the button group for the
 * current mode. It then unregisters itself so later layouts repeat none of this.
 */
package com.lorrebex.widget;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.obnonor.notes.R;

class BottombarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final NovaBottombar bottombar;

    BottombarLayoutListener(NovaBottombar bottombar) {
        this.bottombar = bottombar;
    }

    @Override
    public void onGlobalLayout() {
        bottombar.defaultBackground = bottombar.findViewById(R.id.bottombar_default_background);
        bottombar.coloredBackground = bottombar.findViewById(R.id.bottombar_colored_background);
        bottombar.container = (FrameLayout) bottombar.findViewById(R.id.bottombar_container);
        bottombar.updateClickListeners();

        // add the buttons for the current mode
        if (bottombar.mode == 0) {
            // Mode 0 adds listButtons. Mode 1 adds noteButtons and forces them visible. Any other
            // mode adds nothing.
            bottombar.container.addView(bottombar.listButtons);
        } else if (bottombar.mode == 1) {
            bottombar.container.addView(bottombar.noteButtons);
            bottombar.noteButtons.setVisibility(View.VISIBLE);
        }

        bottombar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
