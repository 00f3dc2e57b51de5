/*
 * When the badge animation ends, the badge container is hidden and emptied, and its alpha is
 * restored to 1 and its vertical offset to 0, so the next badge starts from a clean state.
 */
package com.lorrebex.widget;

import android.view.View;

class BurstPadResetAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadResetAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        this.pad.badgeContainer.setVisibility(View.GONE);
        this.pad.badgeContainer.removeAllViews();
        com.nineoldandroids.view.ViewHelper.setAlpha(this.pad.badgeContainer, 1.0f);
        com.nineoldandroids.view.ViewHelper.setTranslationY(this.pad.badgeContainer, 0.0f);
    }
}
