package com.obnonor.notes.fragment;

/**
 * When a is called, the attach bar is removed from the root layout and the animator reference is
 * cleared.
 */
class NoteHideListener extends com.d.a.c {
        final Note note;

        NoteHideListener(Note note) {
            this.note = note;
        }
        @Override
        public void a(com.d.a.a_2 animator) {
            note.rootLayout.removeView(note.attachBar);
            note.attachBarAnimator = null;
        }
    }
