/*
 * Reacts to the end of the pad's close animation. If the pad is still closed then, the center
 * button gets its off background, touches on the expanded area and shadow stop reaching the pad,
 * and the ring, icons and shadow are hidden.
 */
package com.lorrebex.widget;

import android.view.View;

import com.obnonor.notes.R;

import java.util.Set;

class BurstPadCloseAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadCloseAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        if (!this.pad.open) {
            this.pad.centerButton.setBackgroundResource(R.drawable.btn_capture_off);
            this.pad.expanded.setOnTouchListener(null);
            this.pad.contentShadow.setOnTouchListener(null);
            // The icons are INVISIBLE, so they keep their layout space.
            this.pad.outerRing.setVisibility(View.GONE);
            this.pad.icons.setVisibility(View.INVISIBLE);
            this.pad.contentShadow.setVisibility(View.GONE);
        }
        // Every registered listener then hears the current open flag, even when the pad was
        // reopened before the animation ended.
        for (BurstPadStateListener listener : (Set<BurstPadStateListener>) this.pad.listeners) {
            listener.onCheckChanged(this.pad.open);
        }
    }
}
