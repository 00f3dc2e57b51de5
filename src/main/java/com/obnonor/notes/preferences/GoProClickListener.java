/*
 * Preference click handler that opens the buy/compare screen through the controller's static
 * helper, records a GoPro analytics event and reports the click as handled.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

class GoProClickListener implements OnPreferenceClickListener {

		final NotePreferencesController owner;
		
		GoProClickListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			NotePreferencesController.openBuyCompare(owner.activity);
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedGoPro", "", 0L);
			return true;
		}

	}
