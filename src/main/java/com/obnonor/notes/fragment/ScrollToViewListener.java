/*
 * One-shot layout listener. After the next global layout, it scrolls the activity's scroll_root
 * just far enough for half of the watched view to show, then unregisters itself.
 */
package com.obnonor.notes.fragment;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.obnonor.notes.R;

class ScrollToViewListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Spacemaker fragment;

    final View view;

    ScrollToViewListener(Spacemaker parent, View view) {
        this.fragment = parent;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        // Hidden views and a detached fragment skip the scroll, but the listener is still removed.
        if (fragment.getActivity() != null && view.getVisibility() == View.VISIBLE) {
            int[] locationInWindow = new int[2];
            view.getLocationInWindow(locationInWindow);

            ScrollView scrollView = (ScrollView) fragment.getActivity().findViewById(R.id.scroll_root);
            if (scrollView != null) {
                int scrollHeight = scrollView.getHeight();
                // Example: a 1000px scroll view, the view's top at y 900 in the window and a 300px
                // view give visibleHeight 100 and halfViewHeight 150, so dy is 50. A top at or
                // below 1000 gives visibleHeight 0 and dy 150.
                int halfViewHeight = view.getHeight() / 2;

                // Space left between the top of the view and the bottom of the scroll area
                int visibleHeight = scrollHeight > locationInWindow[1] ? scrollHeight - locationInWindow[1] : 0;

                // Scroll until at least half of the view is visible
                int dy = halfViewHeight > visibleHeight ? halfViewHeight - visibleHeight : 0;

                // dy is 0 when half the view already fits, so no scroll is started.
                if (dy > 0) {
                    scrollView.smoothScrollBy(0, dy);
                }
            }
        }

        // Removal runs on every path, so the listener fires at most once for each registration.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

}
