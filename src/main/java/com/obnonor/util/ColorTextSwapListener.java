/*
 * Puts the stored text into the TextView when the fade-out set ends, so the text changes once both
 * text color and shadow are fully transparent.
 */
package com.obnonor.util;

import android.widget.TextView;

final class ColorTextSwapListener extends com.nineoldandroids.animation.AnimatorListenerAdapter
{
    final TextView view;
    final CharSequence text;

    ColorTextSwapListener(TextView view, CharSequence text)
    {
        this.view = view;
        this.text = text;
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
    {
        view.setText(text);
    }
}
