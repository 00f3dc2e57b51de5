/*
 * Shows the badge container as soon as its animation starts, so the badge is visible for the whole
 * run.
 */
package com.lorrebex.widget;

import android.view.View;

class BurstPadShowAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadShowAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
        this.pad.badgeContainer.setVisibility(View.VISIBLE);
    }
}
