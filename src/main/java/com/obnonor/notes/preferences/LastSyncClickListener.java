/*
 * Tapping the last-sync preference asks the controller to sync at once. The click is then reported
 * to the controller's metrics tracker and to the analytics tracker.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

class LastSyncClickListener implements OnPreferenceClickListener {

		final NotePreferencesController owner;
		
		LastSyncClickListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			owner.triggerSync();
			owner.metrics.trackEvent("Settings Sync Clicked", null);
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedLastSync", "", 0L);
			return true;
		}

	}
