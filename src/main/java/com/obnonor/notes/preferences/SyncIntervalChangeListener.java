/*
 * Applies a new sync interval: it updates the summary, reschedules auto-sync when sync is enabled,
 * logs the value and accepts the change.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class SyncIntervalChangeListener implements OnPreferenceChangeListener {

		final NotePreferencesController owner;
		
		SyncIntervalChangeListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			final String value = (String) newValue;
			owner.syncIntervalPref.setSummary(owner.syncIntervalLabel(value));
			// Sync counts as enabled when the flag was never stored, so the reschedule happens by
			// default.
			if(owner.prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true)) {
				// The value must parse as a long, or parseLong throws NumberFormatException.
				owner.scheduleAutoSync(Long.parseLong(value));
			}
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetSyncInterval", value, 0L);
			return true;
		}
	}
