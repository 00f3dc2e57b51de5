package com.obnonor.notes.preferences;

import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.metrics.MPWrapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

import java.util.List;

public class NotePreferencesActivity extends PreferencesHostActivity {

	NotePreferencesController noteController;
	private MPWrapper metrics;
	boolean showAccountHeader = true;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In a multi-pane layout on Honeycomb or later, preferences are shown through headers and
		// fragments, so this single-pane setup is skipped.
		if (!lockIfNeeded()) {
			// single pane, add preferences
			addPreferencesFromResource(R.xml.note_preferences);
			noteController = new NotePreferencesController(this, this);
			setController(noteController);
			noteController.onCreate();
		}

		// start tracking
		metrics = MPWrapper.getInstance(this);
		// This is sent on every onCreate, including recreation after a configuration change.
		metrics.trackSampledEvent("Settings Displayed", null);
	}

	/**
	 * True only on Honeycomb or later in a multi-pane layout. It decides between headers and
	 * single-pane preferences.
	 */
	public boolean lockIfNeeded() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& onIsMultiPane();
	}

	/**
	 * onBuildHeaders(). Note: This is only used in Android 3.0 and later. By
	 * default, the user is able to access their account info; the account
	 * header is left out after setShowAccountHeader(false).
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (lockIfNeeded()) {
			if (showAccountHeader) {
				loadHeadersFromResource(R.xml.note_preferences_headers, target);
			} else {
				loadHeadersFromResource(R.xml.note_preferences_headers_no_account,
						target);
			}
		} else {
			super.onBuildHeaders(target);
		}
	}

	/** The headers' fragments, all of this package, may be shown (the platform asks from Android 4.4 on). */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(getClass().getPackage().getName() + ".");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skipped in multi-pane because the hosted fragment forwards these callbacks itself and
		// also registers its controller here. Forwarding from both would call the controller
		// twice.
		if (controller != null && !lockIfNeeded()) {
			controller.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null && !lockIfNeeded()) {
			controller.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (controller != null && !lockIfNeeded()) {
			controller.onStart();
		}

		// begin tracking
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (controller != null && !lockIfNeeded()) {
			controller.onStop();
		}

		// stop tracking
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (controller != null && !lockIfNeeded()) {
			controller.onDestroy();
		}
		if (metrics != null) {
			// Flushes queued metrics events before the activity goes away.
			metrics.flush();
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
					"NotePreferences",
					"ActionBar",
					"Home", 0l);

			return true;
		}

		return false;
	}

	/**
	 * Sets the show account header field and refreshes headers if in
	 * multi-pane layout.
	 *
	 * @param showAccountHeader
	 *            whether or not to show the account header
	 */
	public void setShowAccountHeader(boolean showAccountHeader) {
		this.showAccountHeader = showAccountHeader;
		if (lockIfNeeded()) {
			invalidateHeaders();
		}
	}
}
