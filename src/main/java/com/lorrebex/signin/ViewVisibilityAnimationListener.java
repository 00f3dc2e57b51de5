/*
 * Shows or hides a view around its animation: a showing view turns visible as the animation
 * starts, so it is seen animating in, and a hiding view turns INVISIBLE only when it ends, so it
 * stays seen while animating out.
 */
package com.lorrebex.signin;

import android.view.View;

class ViewVisibilityAnimationListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final SignInFragment fragment;
    final boolean show;
    final View view;

    ViewVisibilityAnimationListener(SignInFragment fragment, boolean show, View view) {
        super();

        this.fragment = fragment;
        this.show = show;
        this.view = view;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        if (!show) {
            view.setVisibility(View.INVISIBLE);
        }
    }
}
