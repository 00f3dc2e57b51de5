package com.lorrebex.widget;

import android.view.View;

class BurstPadHideAnimatorListener extends com.d.a.c {
    final BurstPadTouchListener parent;

    BurstPadHideAnimatorListener(BurstPadTouchListener burstPadTouchListener) {
        this.parent = burstPadTouchListener;
    }

    @Override
    public void a(com.d.a.a_2 animator) {
        // The pad opens only after the badge has gone.
        this.parent.pad.badgeContainer.setVisibility(View.GONE);
        this.parent.pad.open(true);
    }
}
