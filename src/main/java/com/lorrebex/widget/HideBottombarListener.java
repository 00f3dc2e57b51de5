/*
 * When a bottombar hide animation ends, removes the outgoing button group from the container and
 * then refreshes the bottombar's click listeners.
 */
package com.lorrebex.widget;

import android.view.View;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.Animator;

class HideBottombarListener extends AnimatorListenerAdapter {

    final NovaBottombar bottombar;
    final int state;

    HideBottombarListener(NovaBottombar bottombar, int newState) {
        this.bottombar = bottombar;
        this.state = newState;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // For new state 1 the list buttons are the ones leaving; for any other state the note
        // buttons are removed.
        View view =  (state == 1) ?
                bottombar.listButtons : bottombar.noteButtons;
        bottombar.container.removeView(view);
        bottombar.updateClickListeners();
    }
}
