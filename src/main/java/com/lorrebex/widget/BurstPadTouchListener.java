/*
 * On a touch-down, slides the pad's badge container 400 px down with an anticipating motion, over
 * a duration taken from resources. When the slide ends, BurstPadHideAnimatorListener hides the
 * badge and opens the pad.
 */
package com.lorrebex.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;

import com.obnonor.notes.R;

class BurstPadTouchListener implements View.OnTouchListener {
    final BurstPad pad;

    BurstPadTouchListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masked action 0 is ACTION_DOWN. Any other action, or a null event, returns false, so the
        // event is not consumed.
        if (motionEvent == null || (motionEvent.getAction() & 255) != 0) {
            return false;
        }
        float startY = 0.0f;
        if (this.pad.badgeAnimation != null && (this.pad.badgeAnimation.isRunning() || this.pad.badgeAnimation.isStarted())) {
            // A running badge animation loses its listeners before cancel, so its end callbacks
            // don't fire. The new slide then starts from its current offset, so the badge doesn't
            // jump.
            this.pad.badgeAnimation.removeAllListeners();
            this.pad.badgeAnimation.cancel();
            startY = com.nineoldandroids.view.ViewHelper.getTranslationY(this.pad.badgeContainer);
        }
		int integer = this.pad.getResources().getInteger(R.integer.burstpad_badge_pop_down_duration);
		this.pad.badgeAnimation = com.nineoldandroids.animation.ObjectAnimator.ofFloat(this.pad.badgeContainer, "translationY", new float[]{startY, 400.0f});
		this.pad.badgeAnimation.setDuration(integer);
		this.pad.badgeAnimation.setInterpolator(new AnticipateInterpolator());
        this.pad.badgeAnimation.addListener(new BurstPadHideAnimatorListener(this));
        this.pad.badgeAnimation.start();
        return true;
    }
}
