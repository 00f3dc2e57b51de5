/*
 * Hides the attach bar with hideAttachBar(true) when a touch begins and consumes that down event;
 * moves, ups and other actions return false.
 */
package com.obnonor.notes.fragment;

import android.view.MotionEvent;
import android.view.View;

class NoteTouchListener implements View.OnTouchListener {
        final Note note;
        
        NoteTouchListener(Note note) {
            this.note = note;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits, so only the first finger's ACTION_DOWN
            // matches, not later pointers.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
               note.hideAttachBar(true);
                return true;
            }
            return false;
        }
    }
