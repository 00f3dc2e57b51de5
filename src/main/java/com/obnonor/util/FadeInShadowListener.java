/*
 * On each animation frame, takes the animated alpha and reapplies the shadow layer with that alpha
 * and the stored radius and offsets, so the shadow fades in.
 */
package com.obnonor.util;

import android.widget.TextView;

final class FadeInShadowListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener
{
    final int color;
    final TextView view;
    final float shadowRadius;
    final float shadowDx;
    final float shadowDy;

    FadeInShadowListener(int color, TextView view, float shadowRadius, float shadowDx, float shadowDy)
    {
        this.color = color;
        this.view = view;
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation)
    {
        int alpha = (Integer) animation.getAnimatedValue();
        // Keeps the original RGB and replaces the top byte with the animated alpha: alpha 128 on
        // 0xFF336699 gives 0x80336699.
        int setColor = (alpha << 24) | (this.color & 0x00FFFFFF);
        this.view.setShadowLayer(shadowRadius, shadowDx, shadowDy, setColor);
    }
}
