/*
 * Callback for a moved checklist item, given the item and nextItemId.
 */
package com.lorrebex.widget;

public interface OnItemMovedListener {
	void onItemMoved(CheckListItem item, int nextItemId);
}
