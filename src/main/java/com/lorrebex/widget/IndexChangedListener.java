/*
 * Callback that receives a newly selected bottombar index.
 */
package com.lorrebex.widget;

public interface IndexChangedListener {
    void onBottombarIndexChanged(int index);
}
