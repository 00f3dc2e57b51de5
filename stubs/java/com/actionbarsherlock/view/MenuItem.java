package com.actionbarsherlock.view;

/**
 * Stands for ActionBarSherlock's menu item type (a replacement written from its callers):
 * an item of a {@link Menu}, backed by the platform menu item.
 */
public interface MenuItem {

	int getItemId();

	MenuItem setVisible(boolean visible);

	MenuItem setEnabled(boolean enabled);

	MenuItem setIcon(int iconRes);
}
