/*
 * When the animation it listens to ends, this clears the passcode entry and shows the header
 * message given at construction. It then animates the entry back in: the entry slides from
 * startTranslationX to 0 while fading from transparent to opaque. Both animations use the same
 * duration from resources.
 */
package com.lorrebex.security;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.List;

class PasscodeFlipAdapter extends com.nineoldandroids.animation.AnimatorListenerAdapter {

	final PasscodeFragment	fragment;
	final int				messageId;
	/**
	 * Horizontal offset in pixels where the entry starts before sliding back to its resting
	 * position at 0. Its sign sets the side it enters from.
	 */
	final int				startTranslationX;

	PasscodeFlipAdapter(PasscodeFragment fragment, int messageId, int startTranslationX) {
		this.fragment = fragment;
		this.messageId = messageId;
		this.startTranslationX = startTranslationX;
	}

	@Override
	public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
		// Text and header are reset before the enter animation starts, so the entry comes back
		// empty.
		fragment.mPasscodeEntry.setText(null);
		fragment.mHeader.setText(messageId);
		ValueAnimator enterAnim = ObjectAnimator.ofFloat(fragment.mPasscodeEntry, "translationX", new float[] { startTranslationX, 0.0F });
		enterAnim.setDuration(fragment.getResources().getInteger(R.integer.nova_passcode_flip_duration));
		enterAnim.setInterpolator(new DecelerateInterpolator());
		ValueAnimator fadeInAnim = ObjectAnimator.ofFloat(fragment.mPasscodeEntry, "alpha", new float[] { 0.0F, 1.0F });
		fadeInAnim.setDuration(fragment.getResources().getInteger(R.integer.nova_passcode_flip_duration));
		fadeInAnim.setInterpolator(new LinearInterpolator());
		List animators = new ArrayList();
		animators.add(enterAnim);
		animators.add(fadeInAnim);
		com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
		// playTogether runs the slide and the fade in parallel. With equal durations they also
		// finish together.
		animatorSet.playTogether(animators);
		animatorSet.start();
	}
}
