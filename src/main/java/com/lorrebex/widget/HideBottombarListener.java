package com.lorrebex.widget;

import android.view.View;

import com.animation.core.AnimationListenerBase;
import com.animation.core.BaseAnimation;

class HideBottombarListener extends AnimationListenerBase {

    final NovaBottombar bottombar;
    final int state;

    HideBottombarListener(NovaBottombar bottombar, int newState) {
        this.bottombar = bottombar;
        this.state = newState;
    }

    /**
     * When the animation finishes, the outgoing buttons are removed: state 1 drops the list
     * buttons, any other state the note buttons.
     */
    @Override
    public void onFinished(BaseAnimation animator) {
        View view =  (state == 1) ?
                bottombar.listButtons : bottombar.noteButtons;
        bottombar.container.removeView(view);
        bottombar.updateClickListeners();
    }
}
