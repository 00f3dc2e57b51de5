package com.obnonor.util;

import android.widget.TextView;

final class FadeInTextColorListener implements com.d.a.au
{
    final int color;
    final TextView view;

    FadeInTextColorListener(int color, TextView view)
    {
        this.color = color;
        this.view = view;
    }

    @Override
    public void a(com.d.a.an animation)
    {
        int alpha = (Integer) animation.l();
        // Alpha must stay within 0 to 255, so the shift fills only the top byte.
        int setColor = (alpha << 24) | (this.color & 0x00FFFFFF);
        this.view.setTextColor(setColor);
    }
}
