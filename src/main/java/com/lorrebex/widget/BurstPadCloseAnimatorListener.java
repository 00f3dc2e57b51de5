package com.lorrebex.widget;

import com.obnonor.notes.R;

import java.util.Set;

class BurstPadCloseAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BurstPad pad;

    BurstPadCloseAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        // Skipped if the pad was opened again in the meantime, so a reopened pad is not hidden.
        if (!this.pad.open) {
            this.pad.centerButton.setBackgroundResource(R.drawable.btn_capture_off);
            this.pad.expanded.setOnTouchListener(null);
            this.pad.contentShadow.setOnTouchListener(null);
            // 8 is GONE and 4 is INVISIBLE, so the icons keep their layout space.
            this.pad.outerRing.setVisibility(8);
            this.pad.icons.setVisibility(4);
            this.pad.contentShadow.setVisibility(8);
        }
        // Listeners hear the current state whether or not the hiding ran.
        for (BurstPadStateListener listener : (Set<BurstPadStateListener>) this.pad.listeners) {
            listener.onCheckChanged(this.pad.open);
        }
    }
}
