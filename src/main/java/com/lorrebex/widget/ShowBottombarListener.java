/*
 * When a bottombar show animation starts, makes the incoming button group visible so it can be
 * seen while it animates.
 */
package com.lorrebex.widget;

import android.view.View;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;

class ShowBottombarListener extends AnimatorListenerAdapter {

    final NovaBottombar bottombar;
    final int state;

    ShowBottombarListener(NovaBottombar bottombar, int newState) {
        this.bottombar = bottombar;
        this.state = newState;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // New state 1 brings in the note buttons, and any other state brings in the list buttons.
        View view = (state == 1) ?
                bottombar.noteButtons : bottombar.listButtons;
        view.setVisibility(View.VISIBLE);
    }
}
