package com.lorrebex.widget;

import android.view.View;

/**
 * used internally to enter edit mode when TouchToEdit text is touched.
 */
class EditClickListener implements View.OnClickListener {

    /**
     * the text view that enters edit mode when clicked.
     */
    final TouchToEditText editText;

    /**
     * @param editText the view on which {@code enterEditModeIfAllowed()} is run when clicked
     */
    EditClickListener(TouchToEditText editText) {
        this.editText = editText;
    }

    /**
     * Every click makes the request; enterEditModeIfAllowed decides whether edit mode is actually
     * entered.
     */
    @Override
    public void onClick(View v) {
        editText.enterEditModeIfAllowed();
    }
}
