package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.MenuItem;

/**
 * Part of the ActionBarSherlock replacement: a Sherlock {@link MenuItem} over a platform menu item.
 */
public class MenuItemWrapper implements MenuItem {

	private final android.view.MenuItem mItem;

	private MenuItemWrapper(android.view.MenuItem item) {
		mItem = item;
	}

	/** Wraps the platform item; null stays null. */
	public static MenuItem wrap(android.view.MenuItem item) {
		return item == null ? null : new MenuItemWrapper(item);
	}

	@Override
	public int getItemId() {
		return mItem.getItemId();
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		mItem.setVisible(visible);
		return this;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		mItem.setEnabled(enabled);
		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		mItem.setIcon(iconRes);
		return this;
	}
}
