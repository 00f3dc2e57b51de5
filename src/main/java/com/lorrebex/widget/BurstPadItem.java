/*
 * One pad entry: its pad, index and image, plus x and y offsets that start at zero and are set
 * from outside.
 */
package com.lorrebex.widget;

import android.widget.ImageView;

public class BurstPadItem {
    final BurstPad pad;
    public int index;
    public ImageView image;
    public float offsetX;
    public float offsetY;
    public BurstPadItem(BurstPad pad, int index, ImageView image) {
        this.pad = pad;
        this.index = index;
        this.image = image;
    }
}
