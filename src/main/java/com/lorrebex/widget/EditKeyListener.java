package com.lorrebex.widget;

import android.view.KeyEvent;
import android.view.View;

/**
 * used by TouchToEditText to leave edit mode when the back button is pressed.
 */
class EditKeyListener implements View.OnKeyListener {

    /**
     * a reference to the {@code TouchToEditText} parent.
     */
    final TouchToEditText editText;

    EditKeyListener(TouchToEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only BACK while editing is consumed. Other keys, and BACK outside edit mode, return
        // false so normal handling runs.
        if (editText.editing && keyCode == KeyEvent.KEYCODE_BACK) {
            editText.exitEditMode();
            consumed = true;
        }
        return consumed;
    }
}
