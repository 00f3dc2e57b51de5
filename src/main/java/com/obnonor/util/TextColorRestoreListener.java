/*
 * When the fade-in ends, restores the TextView's full ColorStateList, which the fade animators had
 * replaced with a single color, so state-dependent colors come back.
 */
package com.obnonor.util;

import android.content.res.ColorStateList;
import android.widget.TextView;

final class TextColorRestoreListener extends com.nineoldandroids.animation.AnimatorListenerAdapter
{
    final TextView view;
    final ColorStateList colors;

    TextColorRestoreListener(TextView view, ColorStateList colors)
    {
        this.view = view;
        this.colors = colors;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
    {
        view.setTextColor(this.colors);
    }
}
