/*
 * Locks or unlocks the sign-in form around an animation of one view: the other controls change as
 * it starts and the view itself as it ends. Disabling always applies; enabling applies only when
 * keepDisabled is false, otherwise neither callback changes anything.
 */
package com.lorrebex.signin;

import android.view.View;

class ViewEnableAnimationListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {

    final SignInFragment fragment;
    final boolean disable;
    final boolean keepDisabled;
    final View view;

    ViewEnableAnimationListener(SignInFragment fragment, boolean disable, boolean keepDisabled, View view) {
        super();

        this.fragment = fragment;
        this.disable = disable;
        this.keepDisabled = keepDisabled;
        this.view = view;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        if (disable || !keepDisabled) {
            // toggle the other sign-in controls
            if (view != fragment.googleButton) fragment.googleButton.setEnabled(!disable);
            // The buttons skip the animated view so it changes only at the end; the switch button
            // and fields are set here even if one of them is the animated view.
            if (view != fragment.facebookButton) fragment.facebookButton.setEnabled(!disable);
            if (view != fragment.signUpButton) fragment.signUpButton.setEnabled(!disable);
            fragment.switchFormButton.setEnabled(!disable);
            fragment.emailField.setEnabled(!disable);
            fragment.emailSpinner.setEnabled(!disable);
            fragment.nameField.setEnabled(!disable);
            fragment.passwordField.setEnabled(!disable);
        }
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        if (disable || !keepDisabled) {
            view.setEnabled(!disable);
        }
    }
}
