/*
 * After the next layout pass, hands the measured content layout to Note's layout helper, then
 * unregisters so this runs only once.
 */
package com.obnonor.notes.fragment;

import android.view.ViewTreeObserver;

class NoteListLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final Note note;

        NoteListLayoutListener(Note note) {
            this.note = note;
        }

        @Override
        public void onGlobalLayout() {
            note.layoutHelper.update(note.contentLayout);

            note.contentLayout.getViewTreeObserver()
                               .removeGlobalOnLayoutListener(this);
        }
    }
