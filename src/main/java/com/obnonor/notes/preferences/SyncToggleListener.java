/*
 * Sync on/off switch handler that reschedules auto-sync from the new state and logs the toggle.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class SyncToggleListener implements OnPreferenceChangeListener {

		final NotePreferencesController owner;
		
		SyncToggleListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final boolean value = (Boolean) newValue;
			
			// Turning sync on uses the stored interval, or "0" when none is stored; turning it off
			// passes 0. For example, with a stored "3600", enabling schedules 3600 and disabling
			// schedules 0.
			long syncInterval = value ? Long.parseLong(owner.prefs.getString(NotePreferencesController.KEY_SYNC_INTERVAL, "0")) : 0; 
			owner.scheduleAutoSync(syncInterval);

			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", value ? "EnabledSync" : "DisabledSync", "", 0L);	
			
			return true;
		}
	}
