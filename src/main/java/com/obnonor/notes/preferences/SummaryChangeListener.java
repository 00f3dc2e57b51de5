/*
 * Sets the sort-order summary to the label for the newly chosen value. It returns true so the new
 * value is stored.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class SummaryChangeListener implements OnPreferenceChangeListener {

		final NotePreferencesController owner;
		
		SummaryChangeListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String value = (String) newValue;
			owner.sortOrderPref.setSummary(owner.sortOrderLabel(value));
			return true;
		}
	}
