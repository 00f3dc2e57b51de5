/*
 * Note states; SaveCheckItemTask inserts items in EDIT_NEW mode and updates them in the other
 * modes.
 */
package com.lorrebex.widget;

public enum NoteMode {
	UNDEFINED, CAPTURE, CAPTURE_NEW,
	EDIT, EDIT_NEW,
}
