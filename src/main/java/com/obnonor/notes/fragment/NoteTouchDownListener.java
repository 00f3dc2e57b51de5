/*
 * On the first finger down, hides the attach bar with hideAttachBar(true) and consumes that event,
 * while every other action returns false.
 */
package com.obnonor.notes.fragment;

import android.view.MotionEvent;
import android.view.View;

class NoteTouchDownListener implements View.OnTouchListener {
        final Note note;
        
        NoteTouchDownListener(Note note) {
            this.note = note;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index, so extra fingers arrive as ACTION_POINTER_DOWN
            // and are not consumed.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
               note.hideAttachBar(true);
                return true;
            }
            return false;
        }
    }
