/*
 * Callbacks for pad changes: the open or closed state and the selected index.
 */
package com.lorrebex.widget;

public interface BurstPadStateListener {
    public void onCheckChanged(boolean open);

    public void onIndexChanged(int index);
}
