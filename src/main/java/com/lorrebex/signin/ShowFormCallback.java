/*
 * Makes the full form container visible when the animation starts, so it shows for the whole
 * animation.
 */
package com.lorrebex.signin;

import android.view.View;

class ShowFormCallback extends com.nineoldandroids.animation.AnimatorListenerAdapter {
	final SignInFragment fragment;
	
	ShowFormCallback(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
		fragment.fullFormContainer.setVisibility(View.VISIBLE);
	}
}
