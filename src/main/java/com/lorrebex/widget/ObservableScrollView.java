/*
 * A BounceScrollView that reports every scroll offset change to the listeners registered on it,
 * passing itself with the new and old offsets. The base class handles each change first, so its
 * scrolling work is finished before any listener runs.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservableScrollView extends BounceScrollView {


    private ArrayList scrollListeners = new ArrayList();

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Duplicates are skipped using the list's equals-based contains check, so one listener is
     * called once per change no matter how often it is added.
     */
    public void addScrollListener(ScrollChangedListener scrollListener) {
        if (!scrollListeners.contains(scrollListener)) {
            scrollListeners.add(scrollListener);
        }
    }

    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        for (Iterator i = scrollListeners.iterator(); i.hasNext();) {
            ScrollChangedListener scrollListener = (ScrollChangedListener) i.next();
            scrollListener.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
