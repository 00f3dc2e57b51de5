/*
 * Puts the stored text into the TextView when the fade-out animator ends, so the text changes
 * while the view is fully transparent.
 */
package com.obnonor.util;

import android.widget.TextView;

final class AlphaTextSwapListener extends com.nineoldandroids.animation.AnimatorListenerAdapter
{
    final TextView view;
    final CharSequence text;

    AlphaTextSwapListener(TextView view, CharSequence text)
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
