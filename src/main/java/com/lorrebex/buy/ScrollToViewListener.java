/*
 * After the first global layout, scrolls the compare screen's scroll_root just far enough to bring
 * the top half of a view into sight, then unregisters itself.
 */
package com.lorrebex.buy;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.obnonor.notes.R;

class ScrollToViewListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final View view;
        final CatchBuyCompareFragment view2;

        ScrollToViewListener(CatchBuyCompareFragment view2, View view) {
            this.view = view;
            this.view2 = view2;
        }

        @Override
        public void onGlobalLayout() {
            // If the fragment is detached or the view is not visible, nothing scrolls, and the
            // listener is still removed.
            if (view2.getActivity() != null && view.getVisibility() == View.VISIBLE) {
                int[] screenPos = new int[2];
                view.getLocationInWindow(screenPos);

                ScrollView scroller = (ScrollView) view2.getActivity().findViewById(R.id.scroll_root);
                if (scroller != null) {
                    // Example: a scroll view 800 high, a view top at 700 and a view height of 300
                    // give elemHeight 150 and an offset from the bottom of 100, so it scrolls 50.
                    // A top at or below 800 gives offset 0 and scrolls the full 150.
                    int scrollViewHeight = scroller.getHeight();
                    int elemHeight = view.getHeight() / 2;
                    int currOffsetFromBtm = 0;
                    if (scrollViewHeight > screenPos[1]) {
                        //screenPos[1] is offset from top, figure out how far up from the bottom
                        currOffsetFromBtm = scrollViewHeight - screenPos[1];
                    }

                    int scrollByY = 0;
                    if (elemHeight > currOffsetFromBtm) {
                        scrollByY = elemHeight - currOffsetFromBtm;
                    }

                    if (scrollByY > 0) {
                        scroller.smoothScrollBy(0, scrollByY);
                    }
                }
            }
            //only react to the first layout event
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
