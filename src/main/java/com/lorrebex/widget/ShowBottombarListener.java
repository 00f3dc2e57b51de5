package com.lorrebex.widget;

import android.view.View;

import com.animation.core.AnimationListenerBase;
import com.animation.core.BaseAnimation;

class ShowBottombarListener extends AnimationListenerBase {

    final NovaBottombar bottombar;
    final int state;

    ShowBottombarListener(NovaBottombar bottombar, int newState) {
        this.bottombar = bottombar;
        this.state = newState;
    }

    /**
     * When the animation starts, the incoming buttons are made visible: state 1 shows the note
     * buttons, any other state the list buttons.
     */
    @Override
    public void onStarted(BaseAnimation animator) {
        View view = (state == 1) ?
                bottombar.noteButtons : bottombar.listButtons;
        view.setVisibility(View.VISIBLE);
    }
}
