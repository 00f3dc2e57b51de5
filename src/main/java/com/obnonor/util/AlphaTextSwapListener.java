package com.obnonor.util;

import android.widget.TextView;

/**
 * Only the text is set here; alpha and colors are not touched.
 */
final class AlphaTextSwapListener extends com.d.a.c
{
    final TextView view;
    final CharSequence text;

    AlphaTextSwapListener(TextView view, CharSequence text)
    {
        this.view = view;
        this.text = text;
    }

    @Override
    public void a(com.d.a.a_2 animator)
    {
        view.setText(text);
    }
}
