package com.lorrebex.widget;

import android.view.View;

/**
 * interface to implement to be told when a view shows and hides itself.
 */
public interface ViewStateListener {

    /**
     * Both callbacks receive the view whose visibility changed.
     */
    void onShow(View view);

    void onHide(View view);
}
