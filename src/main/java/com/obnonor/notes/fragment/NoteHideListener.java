/*
 * After the attach bar's hide animation ends, removes the bar from the root layout and clears
 * Note's attachBarAnimator.
 */
package com.obnonor.notes.fragment;

class NoteHideListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
        final Note note;

        NoteHideListener(Note note) {
            this.note = note;
        }
        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
            note.rootLayout.removeView(note.attachBar);
            note.attachBarAnimator = null;
        }
    }
