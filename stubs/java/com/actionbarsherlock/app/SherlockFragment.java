package com.actionbarsherlock.app;

import android.support.v4.app.Fragment;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stands for ActionBarSherlock's SherlockFragment (a replacement written from its callers): a support-v4
 * fragment whose options menu callbacks, offered by the activity, are handed on to the Sherlock-typed ones.
 */
public class SherlockFragment extends Fragment {

	/** The activity this fragment is attached to, as a {@link SherlockFragmentActivity}. */
	public SherlockFragmentActivity getSherlockActivity() {
		return (SherlockFragmentActivity) getActivity();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		onCreateOptionsMenu(new MenuWrapper(menu), new MenuInflater(inflater));
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItemWrapper.wrap(item));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	public void onPrepareOptionsMenu(Menu menu) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
