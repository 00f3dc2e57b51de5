/*
 * Adds the attach bar to the root layout when its show animation starts, so the bar is present
 * while it animates, and clears attachBarAnimator when the animation ends.
 */
package com.obnonor.notes.fragment;

class NoteShowListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
        final Note note;

        NoteShowListener(Note note) {
            this.note = note;
        }

        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
            note.rootLayout.addView(note.attachBar);
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
            note.attachBarAnimator = null;
        }
    }
