package com.lorrebex.widget;

class BurstPadPulsateAnimatorListener extends com.d.a.c {
    final BurstPad pad;

    BurstPadPulsateAnimatorListener(BurstPad burstPad) {
        this.pad = burstPad;
    }

    @Override
    public void a(com.d.a.a_2 animator) {
        // A fresh pulse is built only while the field is set; clearing the field ends the chain.
        if (this.pad.pulsateAnimation != null) {
            this.pad.pulsateAnimation = this.pad.getPulsateAnimation();
            this.pad.pulsateAnimation.a();
        }
    }

    @Override
    public void c(com.d.a.a_2 animator) {
        // Puts the frame and overlay back at fixed values, 1, 1 and 0, wherever the pulse stopped.
        com.d.c.a_2.g(this.pad.centerFrame, 1.0f);
        com.d.c.a_2.h(this.pad.centerFrame, 1.0f);
        com.d.c.a_2.a(this.pad.centerOverlay, 0.0f);
    }
}
