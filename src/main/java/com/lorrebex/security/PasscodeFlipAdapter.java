package com.lorrebex.security;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.d.a.an;
import com.d.a.s;
import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.List;

class PasscodeFlipAdapter extends com.d.a.c {

	final PasscodeFragment	fragment;
	final int				messageId;
	final int				startTranslationX;

	PasscodeFlipAdapter(PasscodeFragment fragment, int messageId, int startTranslationX) {
		this.fragment = fragment;
		this.messageId = messageId;
		this.startTranslationX = startTranslationX;
	}

	@Override
	public void a(com.d.a.a_2 animator) {
		// Clear the entry and swap the header text first, so the new message shows while the entry
		// slides and fades back in.
		fragment.mPasscodeEntry.setText(null);
		fragment.mHeader.setText(messageId);
		// Both value arrays end at the resting state, translationX 0 and alpha 1, from a start
		// offset of startTranslationX and full transparency.
		an enterAnim = s.a(fragment.mPasscodeEntry, "translationX", new float[] { startTranslationX, 0.0F });
		enterAnim.c(fragment.getResources().getInteger(R.integer.nova_passcode_flip_duration));
		enterAnim.a(new DecelerateInterpolator());
		an fadeInAnim = s.a(fragment.mPasscodeEntry, "alpha", new float[] { 0.0F, 1.0F });
		fadeInAnim.c(fragment.getResources().getInteger(R.integer.nova_passcode_flip_duration));
		fadeInAnim.a(new LinearInterpolator());
		List animators = new ArrayList();
		animators.add(enterAnim);
		animators.add(fadeInAnim);
		com.d.a.d animatorSet = new com.d.a.d();
		animatorSet.a(animators);
		animatorSet.a();
	}
}
