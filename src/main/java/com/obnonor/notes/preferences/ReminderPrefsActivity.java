/*
 * Standalone screen for reminder settings. It loads the reminders preference XML, creates a
 * ReminderPrefs controller, runs its onCreate and registers it through setController. Each
 * lifecycle callback calls the superclass first and then forwards to the controller when set. The
 * action bar's home item finishes the activity; other items return false.
 */
package com.obnonor.notes.preferences;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.obnonor.notes.R;

public class ReminderPrefsActivity extends PreferencesHostActivity {
	private ReminderPrefs reminderController;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set title
		getSupportActionBar().setTitle(R.string.noteprefs_reminders_title);

		// add preferences
		addPreferencesFromResource(R.xml.reminders);

		// add controller
		reminderController = new ReminderPrefs(this, this);
		// The controller is initialised here, because the activity's setController only stores the
		// reference.
		reminderController.onCreate();

		// set controller
		setController(reminderController);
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
	}

	@Override
	public void onStop() {
		super.onStop();
		if (controller != null) {
			controller.onStop();
		}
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
			return true;
		}

		return false;
	}

}
