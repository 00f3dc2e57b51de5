/*
 * Sets the text color on each frame to the stored RGB combined with the animated alpha, so the
 * text fades in.
 */
package com.obnonor.util;

import android.widget.TextView;

final class FadeInTextColorListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener
{
    final int color;
    final TextView view;

    FadeInTextColorListener(int color, TextView view)
    {
        this.color = color;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
    {
        int alpha = (Integer) animation.getAnimatedValue();
        // The low 24 bits keep the RGB; the animated alpha, 0 to 255, becomes the top byte.
        int setColor = (alpha << 24) | (this.color & 0x00FFFFFF);
        this.view.setTextColor(setColor);
    }
}
