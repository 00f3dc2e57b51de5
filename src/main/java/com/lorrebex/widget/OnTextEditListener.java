/*
 * Callback after item text editing, given the item, its text view and wasEdited.
 */
package com.lorrebex.widget;

public interface OnTextEditListener {
	void onTextEdited(CheckListItem item, TouchToEditText text, boolean wasEdited);
}
