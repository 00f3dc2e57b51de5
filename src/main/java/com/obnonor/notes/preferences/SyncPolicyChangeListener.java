/*
 * Sets the sync-policy summary to the label for the chosen value, logs the value and accepts the
 * change. Unlike the interval listener, it reschedules no sync.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class SyncPolicyChangeListener implements OnPreferenceChangeListener {

		final NotePreferencesController owner;
		
		SyncPolicyChangeListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			final String value = (String) newValue;
			owner.syncPolicyPref.setSummary(owner.syncPolicyLabel(value));
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetSyncPolicy", value, 0L);
			return true;
		}
	}
