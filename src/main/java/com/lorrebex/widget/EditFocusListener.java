package com.lorrebex.widget;

import android.view.View;

/**
 * leaves edit mode when the TouchToEditText loses focus, unless its editor is busy.
 */
class EditFocusListener implements View.OnFocusChangeListener {

    /**
     * a reference to the instance of TouchToEditText
     */
    final TouchToEditText editText;

    EditFocusListener(TouchToEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Edit mode is left only when focus is lost and the inner editor is not busy. Gaining
        // focus never changes the mode.
        if (!hasFocus && !editText.editText.isInTemporaryDetach()) {
            editText.setEditMode(false);
        }
    }
}
