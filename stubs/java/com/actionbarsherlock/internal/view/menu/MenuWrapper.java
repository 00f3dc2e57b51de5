package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Part of the ActionBarSherlock replacement: a Sherlock {@link Menu} over a platform menu.
 */
public class MenuWrapper implements Menu {

	private final android.view.Menu mMenu;

	public MenuWrapper(android.view.Menu menu) {
		mMenu = menu;
	}

	/** The platform menu this one stands on. */
	public android.view.Menu unwrap() {
		return mMenu;
	}

	@Override
	public MenuItem findItem(int id) {
		return MenuItemWrapper.wrap(mMenu.findItem(id));
	}
}
