/*
 * Drives the pad's open animation. At the start, touches on the expanded area and shadow are
 * routed to the pad and the ring, icons and shadow are shown, so they are visible while the
 * animation runs. At the end, a sampled "Wheel Opened" metrics event is recorded.
 */
package com.lorrebex.widget;

import android.view.View;

class BurstPadOpenAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadOpenAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        this.pad.metrics.trackSampledEvent("Wheel Opened", null);
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
        this.pad.expanded.setOnTouchListener(this.pad);
        this.pad.contentShadow.setOnTouchListener(this.pad);
        this.pad.outerRing.setVisibility(View.VISIBLE);
        this.pad.icons.setVisibility(View.VISIBLE);
        this.pad.contentShadow.setVisibility(View.VISIBLE);
    }
}
