/*
 * Callback that receives a position together with the speed at which it is changing.
 */
package com.lorrebex.widget;

public interface PositionListener {
    void onPositionChanged(float position, float speed);
}
