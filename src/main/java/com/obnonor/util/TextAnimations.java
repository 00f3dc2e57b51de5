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
    public static com.d.a.d crossfadeText(TextView textView, CharSequence text, int duration)
    {
        // Each half gets duration / 2 by integer division, so 301 ms yields two 150 ms halves and
        // a 300 ms total.
        com.d.a.s animateFadeOut = com.d.a.s.a(textView, "alpha", new float[] { 1, 0 });
        animateFadeOut.b(duration / 2);
        animateFadeOut.a(new LinearInterpolator());
        animateFadeOut.a(new AlphaTextSwapListener(textView, text));

        com.d.a.s animateFadeIn = com.d.a.s.a(textView, "alpha", new float[] { 0, 1 });
        animateFadeIn.b(duration / 2);
        animateFadeIn.a(new LinearInterpolator());

        com.d.a.d set = new com.d.a.d();
        set.b(animateFadeOut, animateFadeIn);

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
    public static com.d.a.d crossfadeTextWithShadow(TextView textView, CharSequence text, int duration)
    {
        // Text and shadow fade back to their captured alphas rather than to full opacity: a color
        // with alpha 0x80 goes 128, then 0, then 128.
        com.d.a.d set;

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
            com.d.a.an animateFadeOutText = com.d.a.an.b(new int[] { textAlpha, 0 });
            animateFadeOutText.c(duration / 2);
            animateFadeOutText.a(new LinearInterpolator());
            animateFadeOutText.a(new FadeOutTextColorListener(defaultColor, textView));

            com.d.a.an animateFadeOutLayerShadow = com.d.a.an.b(new int[] { shadowAlpha, 0 });
            animateFadeOutLayerShadow.c(duration / 2);
            animateFadeOutLayerShadow.a(new LinearInterpolator());
            animateFadeOutLayerShadow.a(new FadeOutShadowListener(shadowColor, textView, shadowRadius, shadowDx, shadowDy));

            com.d.a.d fadeOutSet = new com.d.a.d();
            fadeOutSet.a(animateFadeOutText, animateFadeOutLayerShadow);
            fadeOutSet.a(new ColorTextSwapListener(textView, text));

            com.d.a.an animateFadeInText = com.d.a.an.b(new int[] { 0, textAlpha });
            animateFadeInText.c(duration / 2);
            animateFadeInText.a(new LinearInterpolator());
            animateFadeInText.a(new FadeInTextColorListener(defaultColor, textView));

            com.d.a.an animateFadeInLayerShadow = com.d.a.an.b(new int[] { 0, shadowAlpha });
            animateFadeInLayerShadow.c(duration / 2);
            animateFadeInLayerShadow.a(new LinearInterpolator());
            animateFadeInLayerShadow.a(new FadeInShadowListener(shadowColor, textView, shadowRadius, shadowDx, shadowDy));

            com.d.a.d fadeInSet = new com.d.a.d();
            fadeInSet.a(animateFadeInText, animateFadeInLayerShadow);
            // setTextColor(int) during the fade replaces the ColorStateList, so the original list
            // is put back to recover its state colors.
            fadeInSet.a(new TextColorRestoreListener(textView, colors));

            set = new com.d.a.d();
            set.b(fadeOutSet, fadeInSet);
        }

        return set;
    }
}
