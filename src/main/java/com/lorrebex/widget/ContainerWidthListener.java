/*
 * After layout, sets the AttachmentItemView's itemView to a minimum width of half the container's
 * width and asks for a new layout, unregistering itself first so this happens once.
 */
package com.lorrebex.widget;

import android.view.ViewTreeObserver;

class ContainerWidthListener implements
        ViewTreeObserver.OnGlobalLayoutListener {

    final AttachmentItemView container;

    ContainerWidthListener(AttachmentItemView container) {
        this.container = container;
    }

    @Override
    public void onGlobalLayout() {
        container.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // Integer division, so a 601 px container gives a 300 px minimum.
        container.itemView.setMinimumWidth(container.getWidth() / 2);
        container.itemView.requestLayout();
    }

}
