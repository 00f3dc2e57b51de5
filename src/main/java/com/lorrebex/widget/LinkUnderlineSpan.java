/*
 * A character style that paints the text it covers in the paint's link color, with an underline.
 */
package com.lorrebex.widget;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * draws text in the link color, underlined.
 */
final class LinkUnderlineSpan extends CharacterStyle implements UpdateAppearance {

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(paint.linkColor);
        paint.setUnderlineText(true);
    }
}
