/*
 * When the badge slide-down started by BurstPadTouchListener ends, the badge container is hidden
 * and the pad is opened with true.
 */
package com.lorrebex.widget;

import android.view.View;

class BurstPadHideAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPadTouchListener parent;

    BurstPadHideAnimatorListener(BurstPadTouchListener burstPadTouchListener) {
        this.parent = burstPadTouchListener;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        this.parent.pad.badgeContainer.setVisibility(View.GONE);
        this.parent.pad.open(true);
    }
}
