/*
 * Continues the spinner-to-field swap: when the spinner's slide-out ends, the spinner is hidden
 * and the email field starts a slide-in lasting the fragment's short animation time.
 * EnterAnimationListener handles that slide-in and reaches the fragment back through this
 * listener.
 */
package com.lorrebex.signin;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class SpinnerExitAnimationListener implements Animation.AnimationListener {

    final SpinnerItemSelectedListener listener;

    SpinnerExitAnimationListener(SpinnerItemSelectedListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        SignInActivity activity = (SignInActivity) listener.fragment.getActivity();
        // A detached fragment has no activity, so nothing changes and no slide-in starts.
        if (activity != null) {
            listener.fragment.emailSpinner.setVisibility(View.INVISIBLE);

            Animation enterAnimation = AnimationUtils.makeInAnimation(activity, false);
            enterAnimation.setDuration(listener.fragment.shortAnimTime);
            enterAnimation.setAnimationListener(new EnterAnimationListener(this));
            listener.fragment.emailField.startAnimation(enterAnimation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
