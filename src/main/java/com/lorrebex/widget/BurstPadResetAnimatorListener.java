package com.lorrebex.widget;

import android.view.View;

class BurstPadResetAnimatorListener extends com.d.a.c {
    final BurstPad pad;

    BurstPadResetAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void a(com.d.a.a_2 animator) {
        // The container is emptied and its two values reset to 1 and 0, so the next badge starts
        // from them.
        this.pad.badgeContainer.setVisibility(View.GONE);
        this.pad.badgeContainer.removeAllViews();
        com.d.c.a_2.a(this.pad.badgeContainer, 1.0f);
        com.d.c.a_2.j(this.pad.badgeContainer, 0.0f);
    }
}
