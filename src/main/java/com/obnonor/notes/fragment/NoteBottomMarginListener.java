/*
 * Once the note layout is measured, lifts the attach bar by the edit bar's height by adding that
 * height to the bar's bottom margin.
 */
package com.obnonor.notes.fragment;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

class NoteBottomMarginListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final Note note;

        NoteBottomMarginListener(Note note) {
            this.note = note;
        }

        @Override
        public void onGlobalLayout() {
            
            // The listener is unregistered first so the margin grows only once: a bottom margin of
            // 8 with a 48-pixel edit bar becomes 56, not 104 on a later layout.
            note.attachBar.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
            
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) note.attachBar.getLayoutParams();
            
            // Raise the attach bar above the edit bar
            params.bottomMargin += note.editBar.getHeight();
            note.attachBar.setLayoutParams(params);
        }
    }
