/*
 * Container whose onLayout skips LinearLayout's own child placement and passes the bounds to the
 * scroll view's layoutPanels, which places header, content, spacer, footer and transition views.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children are laid out by the owning BounceScrollView
 */
class ContentLayout extends LinearLayout {
    final BounceScrollView scrollView;
    
    public ContentLayout(BounceScrollView scrollView, Context context) {
        super(context);
        this.scrollView = scrollView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout is never called, so layoutPanels alone decides where each child goes.
        scrollView.layoutPanels(changed, left, top, right, bottom);
    }
}
