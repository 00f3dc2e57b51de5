/*
 * Defers a cursor move until the item's editor is shown. On show, it moves the cursor to the
 * stored index and unregisters itself, so the move happens once.
 */
package com.lorrebex.widget;

import android.view.View;

class CheckItemAttachListener implements ViewStateListener {
    final int index;
    final CheckListItem item;

    CheckItemAttachListener(CheckListItem checkListItem, int i) {
        this.item = checkListItem;
        this.index = i;
    }

    @Override
    public void onHide(View view) {
    }

    @Override
    public void onShow(View view) {
        this.item.moveCursorTo(this.index);
        this.item.editor.removeAttachListener(this);
    }
}
