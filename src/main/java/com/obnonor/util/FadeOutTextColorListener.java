/*
 * Sets the text color on each frame to the stored RGB combined with the animated alpha, so the
 * text fades out.
 */
package com.obnonor.util;

import android.widget.TextView;

final class FadeOutTextColorListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener
{
    final int color;
    final TextView view;

    FadeOutTextColorListener(int color, TextView view)
    {
        this.color = color;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
    {
        int alpha = (Integer) animation.getAnimatedValue();
        // Only the alpha byte changes between frames; the RGB stays that of the stored default
        // color.
        int setColor = (alpha << 24) | (this.color & 0x00FFFFFF);
        this.view.setTextColor(setColor);
    }
}
