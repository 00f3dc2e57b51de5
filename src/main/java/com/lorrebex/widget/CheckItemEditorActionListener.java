/*
 * Handles the keyboard Done action for a check item: it hides the soft keyboard, saves the text
 * and, when the item belongs to a note, tells the note its items changed. Any other action returns
 * false, so default handling applies.
 */
package com.lorrebex.widget;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class CheckItemEditorActionListener implements TextView.OnEditorActionListener {
    final CheckListItem item;

    CheckItemEditorActionListener(CheckListItem checkListItem) {
        this.item = checkListItem;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        ((InputMethodManager) textView.getContext().getSystemService("input_method")).hideSoftInputFromWindow(textView.getWindowToken(), 0);
        this.item.commitText();
        if (this.item.note != null) {
            this.item.note.onCheckItemsChanged();
        }
        return true;
    }
}
