/*
 * Keeps the center pulse looping: each time a run ends, a fresh animation is built and started, as
 * long as the pad's pulsateAnimation field is non-null.
 */
package com.lorrebex.widget;

class BurstPadPulsateAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadPulsateAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        if (this.pad.pulsateAnimation != null) {
            this.pad.pulsateAnimation = this.pad.getPulsateAnimation();
            this.pad.pulsateAnimation.start();
        }
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
        // On cancel, the center frame returns to full scale and the overlay to full transparency,
        // so a stopped pulse leaves no partial state.
        com.nineoldandroids.view.ViewHelper.setScaleX(this.pad.centerFrame, 1.0f);
        com.nineoldandroids.view.ViewHelper.setScaleY(this.pad.centerFrame, 1.0f);
        com.nineoldandroids.view.ViewHelper.setAlpha(this.pad.centerOverlay, 0.0f);
    }
}
