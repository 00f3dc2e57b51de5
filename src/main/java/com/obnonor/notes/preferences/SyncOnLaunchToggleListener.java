/*
 * Sync-on-launch switch handler that only logs an enable or disable event for the new boolean and
 * accepts the change. It does not reschedule any sync.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class SyncOnLaunchToggleListener implements OnPreferenceChangeListener {

		final NotePreferencesController owner;
		
		SyncOnLaunchToggleListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final boolean value = (Boolean) newValue;
			
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", value ? "EnabledSyncOnLaunch" : "DisabledSyncOnLaunch", "", 0L);	
			
			// Returning true lets the new value be stored.
			return true;
		}
	}
