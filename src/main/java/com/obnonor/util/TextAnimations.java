package com.obnonor.util;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class TextAnimations
{
    /**
     * Animates a crossfade transitions between two CharSequences in a TextView.
     *
     * <p>Please keep the following notes in mind:
     * <ul>
     * <li>Uses the setText convenience method on the TextView once the fade out has finished,
     * so move the bounds of the TextView if you need to accomodate a larger value.
     * Please also note that a TextView will not animate layout change events (ie. size), so in
     * this case, you will want to fully fade out the view, change the layout,
     * and then fade it back in.</li>
     * <li>This method fades the alpha of the whole view.</li>
     * </ul>
     * </p>
     *
     * @param textView the TextView to animate
     * @param text the new text to replace the current value in the TextView
     * @param duration determines the duration of the entire animation (note that the fade and reveal animations
     * each execute for {@code duration / 2} milliseconds)
     * @return an AnimatorSet that can be further modified or added to existing set
     */
    public static com.nineoldandroids.animation.AnimatorSet crossfadeText(TextView textView, CharSequence text, int duration)
    {
        // Each half gets duration / 2 by integer division, so 301 ms yields two 150 ms halves and
        // a 300 ms total.
        com.nineoldandroids.animation.ObjectAnimator animateFadeOut = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textView, "alpha", new float[] { 1, 0 });
        animateFadeOut.setDuration(duration / 2);
        animateFadeOut.setInterpolator(new LinearInterpolator());
        animateFadeOut.addListener(new AlphaTextSwapListener(textView, text));

        com.nineoldandroids.animation.ObjectAnimator animateFadeIn = com.nineoldandroids.animation.ObjectAnimator.ofFloat(textView, "alpha", new float[] { 0, 1 });
        animateFadeIn.setDuration(duration / 2);
        animateFadeIn.setInterpolator(new LinearInterpolator());

        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        set.playSequentially(animateFadeOut, animateFadeIn);

        return set;
    }

    /**
     * Animates a crossfade transitions between two CharSequences in a TextView.
     *
     * <p>Please keep the following notes in mind:
     * <ul>
     * <li>Uses the setText convenience method on the TextView once the fade out has finished,
     * so move the bounds of the TextView if you need to accomodate a larger value.
     * Please also note that a TextView will not animate layout change events (ie. size), so in
     * this case, you will want to fully fade out the view, change the layout,
     * and then fade it back in.</li>
     * <li>This method fades the alpha of the text color and of the shadow layer, and restores
     * the original text colors when finished.</li>
     * </ul>
     * </p>
     *
     * @param textView the TextView to animate
     * @param text the new text to replace the current value in the TextView
     * @param duration determines the duration of the entire animation (note that the fade and reveal animations
     * each execute for {@code duration / 2} milliseconds)
     * @return an AnimatorSet that can be further modified or added to existing set
     */
    @TargetApi(16)
    public static com.nineoldandroids.animation.AnimatorSet crossfadeTextWithShadow(TextView textView, CharSequence text, int duration)
    {
        // Text and shadow fade back to their captured alphas rather than to full opacity: a color
        // with alpha 0x80 goes 128, then 0, then 128.
        com.nineoldandroids.animation.AnimatorSet set;

        // the shadow layer getters need API 16, so before that just execute a simple alpha fade
        if(Build.VERSION.SDK_INT < 16)
        {
            set = TextAnimations.crossfadeText(textView, text, duration);
        }
        else
        {
            // Captured before animating, since the listeners overwrite the text color and shadow
            // on every update.
            ColorStateList colors = textView.getTextColors();
            int defaultColor = colors.getDefaultColor();
            int shadowColor = textView.getShadowColor();
            // Radius and offsets stay fixed; only the alpha of the shadow color changes.
            float shadowRadius = textView.getShadowRadius();
            float shadowDx = textView.getShadowDx();
            float shadowDy = textView.getShadowDy();

            // Color.alpha gives 0 to 255, the range the listeners shift into the top byte.
            int textAlpha = Color.alpha(defaultColor);
            int shadowAlpha = Color.alpha(shadowColor);

            // animate from the current alphas down to zero and back up again
            com.nineoldandroids.animation.ValueAnimator animateFadeOutText = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] { textAlpha, 0 });
            animateFadeOutText.setDuration(duration / 2);
            animateFadeOutText.setInterpolator(new LinearInterpolator());
            animateFadeOutText.addUpdateListener(new FadeOutTextColorListener(defaultColor, textView));

            com.nineoldandroids.animation.ValueAnimator animateFadeOutLayerShadow = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] { shadowAlpha, 0 });
            animateFadeOutLayerShadow.setDuration(duration / 2);
            animateFadeOutLayerShadow.setInterpolator(new LinearInterpolator());
            animateFadeOutLayerShadow.addUpdateListener(new FadeOutShadowListener(shadowColor, textView, shadowRadius, shadowDx, shadowDy));

            com.nineoldandroids.animation.AnimatorSet fadeOutSet = new com.nineoldandroids.animation.AnimatorSet();
            fadeOutSet.playTogether(animateFadeOutText, animateFadeOutLayerShadow);
            fadeOutSet.addListener(new ColorTextSwapListener(textView, text));

            com.nineoldandroids.animation.ValueAnimator animateFadeInText = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] { 0, textAlpha });
            animateFadeInText.setDuration(duration / 2);
            animateFadeInText.setInterpolator(new LinearInterpolator());
            animateFadeInText.addUpdateListener(new FadeInTextColorListener(defaultColor, textView));

            com.nineoldandroids.animation.ValueAnimator animateFadeInLayerShadow = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[] { 0, shadowAlpha });
            animateFadeInLayerShadow.setDuration(duration / 2);
            animateFadeInLayerShadow.setInterpolator(new LinearInterpolator());
            animateFadeInLayerShadow.addUpdateListener(new FadeInShadowListener(shadowColor, textView, shadowRadius, shadowDx, shadowDy));

            com.nineoldandroids.animation.AnimatorSet fadeInSet = new com.nineoldandroids.animation.AnimatorSet();
            fadeInSet.playTogether(animateFadeInText, animateFadeInLayerShadow);
            // setTextColor(int) during the fade replaces the ColorStateList, so the original list
            // is put back to recover its state colors.
            fadeInSet.addListener(new TextColorRestoreListener(textView, colors));

            set = new com.nineoldandroids.animation.AnimatorSet();
            set.playSequentially(fadeOutSet, fadeInSet);
        }

        return set;
    }
}
