/*
 * Re-runs the fragment's email and password warning runnables around a form-mode animation: as it
 * starts when the mode is SignIn, and as it ends when the mode is SignUp. Each one is removed
 * before being posted to its field, so repeated animations don't stack copies in the queue.
 */
package com.lorrebex.signin;

import com.lorrebex.sync.FormType;

class SignModeChangeListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final SignInFragment fragment;

    SignModeChangeListener(SignInFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        // The mode is read when the callback fires, not when the listener was built.
        if (fragment.mode == FormType.SignIn) {
            fragment.emailField.removeCallbacks(fragment.emailWarningRunnable);
            fragment.emailField.post(fragment.emailWarningRunnable);

            fragment.passwordField.removeCallbacks(fragment.passwordWarningRunnable);
            fragment.passwordField.post(fragment.passwordWarningRunnable);
        }
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        if (fragment.mode == FormType.SignUp) {
            fragment.emailField.removeCallbacks(fragment.emailWarningRunnable);
            fragment.emailField.post(fragment.emailWarningRunnable);

            fragment.passwordField.removeCallbacks(fragment.passwordWarningRunnable);
            fragment.passwordField.post(fragment.passwordWarningRunnable);
        }
    }
}
