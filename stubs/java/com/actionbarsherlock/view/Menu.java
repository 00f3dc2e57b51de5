package com.actionbarsherlock.view;

/**
 * Stands for ActionBarSherlock's options menu type (a replacement written from its callers):
 * the menu handed to the Sherlock menu callbacks, backed by the platform menu.
 */
public interface Menu {

	/** Returns the item with the given id, or null when the menu holds none. */
	MenuItem findItem(int id);
}
