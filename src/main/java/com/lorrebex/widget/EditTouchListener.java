package com.lorrebex.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * used internally to pass touch events to the TouchToEditText while it isn't in edit mode.
 */
class EditTouchListener implements View.OnTouchListener {

    /**
     * the text view whose touches are observed.
     */
    final TouchToEditText editText;

    /**
     * @param editText {@code updateLastTouchOffset()} is run on it when it isn't in edit mode.
     */
    EditTouchListener(TouchToEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The touch offset is recorded only outside edit mode. Returning false lets the view
        // handle the touch as usual, so clicks still reach EditClickListener.
        if (!editText.editing) {
            editText.updateLastTouchOffset(event);
        }

        //don't consume the touch event here
        return false;
    }
}
