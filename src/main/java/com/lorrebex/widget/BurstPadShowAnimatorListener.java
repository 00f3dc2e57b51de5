package com.lorrebex.widget;

import android.view.View;

class BurstPadShowAnimatorListener extends com.d.a.c {
    final BurstPad pad;

    BurstPadShowAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void b(com.d.a.a_2 animator) {
        // The badge is made visible before it moves.
        this.pad.badgeContainer.setVisibility(View.VISIBLE);
    }
}
