/*
 * Callbacks that show or hide the view at an index, either at once or animated at a velocity in
 * pixels per millisecond.
 */
package com.lorrebex.widget;

import android.view.View;

public interface ItemVisibilityListener {

    void showItem(int index, View view);

    void showItemAnimated(int index, View view, float velocityPxPerMs);

    void hideItem(int index, View view);

    void hideItemAnimated(int index, View view, float velocityPxPerMs);

}
