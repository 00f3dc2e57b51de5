/*
 * Standalone account-info settings screen. It loads the account_info preference XML, builds an
 * AccountInfoPreferences controller, calls its onCreate and registers it with the host, so
 * inherited dialog and activity-result handling reach it. Each lifecycle callback runs the
 * superclass first, then forwards to the controller when set; start and stop also open and close
 * the analytics session.
 */
package com.obnonor.notes.preferences;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

public class AccountInfoActivity extends PreferencesHostActivity {

	private AccountInfoPreferences accountController;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set title
		getSupportActionBar().setTitle(R.string.account_info_title);

		// add preferences
		addPreferencesFromResource(R.xml.account_info);

		// add account controller
		accountController = new AccountInfoPreferences(this, this);
		// onCreate runs here before setController, because the activity's setController only
		// stores the reference and does not initialise it.
		accountController.onCreate();

		// set controller
		setController(accountController);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) {
			controller.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (controller != null) {
			controller.onStart();
		}

		// start tracking
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (controller != null) {
			controller.onStop();
		}

		// stop gathering metrics
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.onDestroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// if pressed, go back to parent activity.
			finish();

			// log event
			EasyTracker.getTracker().sendEvent(
					"AccountInfo",
					"ActionBar",
					"Home", 0l);

			return true;
		}

		// Any other menu item returns false, meaning this activity did not handle it.
		return false;
	}
}
