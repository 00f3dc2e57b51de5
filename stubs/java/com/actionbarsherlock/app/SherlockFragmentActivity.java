package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stands for ActionBarSherlock's SherlockFragmentActivity (a replacement written from its callers): a support-v4 fragment activity.
 * It gives the platform action bar as {@link ActionBar} and hands the platform menu callbacks on
 * to the Sherlock-typed ones (support-v4 then offers them to the fragments, whose Sherlock bases do the same).
 */
public class SherlockFragmentActivity extends FragmentActivity {

	private ActionBar mActionBar;
	private MenuInflater mMenuInflater;

	public ActionBar getSupportActionBar() {
		if (mActionBar == null) {
			mActionBar = ActionBar.wrap(getActionBar());
		}
		return mActionBar;
	}

	public MenuInflater getSupportMenuInflater() {
		if (mMenuInflater == null) {
			mMenuInflater = new MenuInflater(getMenuInflater());
		}
		return mMenuInflater;
	}

	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItemWrapper.wrap(item));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
