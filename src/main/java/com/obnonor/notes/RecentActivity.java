/*
 * Shows the recent activity feed of shared spaces behind the passcode lock, and the action bar's
 * home button closes it.
 */
package com.obnonor.notes;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.security.PasscodeProtectedActivity;

/**
 * The recent activity feed of the user's shared spaces: it hosts RecentActivityFragment.
 */
public class RecentActivity extends PasscodeProtectedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_activity);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item just finishes this screen; any other item goes to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
