package com.lorrebex.widget;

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
        // The pad takes touches on the expanded area and the shadow only from here on.
        this.pad.expanded.setOnTouchListener(this.pad);
        this.pad.contentShadow.setOnTouchListener(this.pad);
        // 0 is View.VISIBLE.
        this.pad.outerRing.setVisibility(0);
        this.pad.icons.setVisibility(0);
        this.pad.contentShadow.setVisibility(0);
    }
}
