/*
 * Callback that passes an ObservableScrollView's new and previous scroll coordinates.
 */
package com.lorrebex.widget;

public interface ScrollChangedListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
