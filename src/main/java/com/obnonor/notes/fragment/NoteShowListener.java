package com.obnonor.notes.fragment;

/**
 * When b is called, the attach bar is added to the root layout. When a is called,
 * attachBarAnimator is cleared.
 */
class NoteShowListener extends com.d.a.c {
        final Note note;

        NoteShowListener(Note note) {
            this.note = note;
        }

        @Override
        public void b(com.d.a.a_2 animator) {
            note.rootLayout.addView(note.attachBar);
        }

        @Override
        public void a(com.d.a.a_2 animator) {
            note.attachBarAnimator = null;
        }
    }
