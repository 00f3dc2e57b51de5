/*
 * After the next layout pass, applies Note's left, top and right insets to the note layout as both
 * insets and offsets, then recomputes the layout. It unregisters afterwards so this runs only
 * once.
 */
package com.obnonor.notes.fragment;

import android.view.ViewTreeObserver;

class NoteRootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final Note note;

        NoteRootLayoutListener(Note note) {
            this.note = note;
        }

        @Override
        public void onGlobalLayout() {
            note.noteLayout.applyInsets(note.insetLeft, note.insetTop, note.insetRight);
            note.noteLayout.applyOffsets(note.insetLeft, note.insetTop, note.insetRight);

            note.noteLayout.updateLayout();
            note.noteLayout.getViewTreeObserver()
                               .removeGlobalOnLayoutListener(this);
        }
    }
