/*
 * Shows the label of the newly chosen sort order as the preference summary and logs the chosen
 * value; returning true lets the framework store it.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class SortOrderChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    SortOrderChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        String s = (String) obj;
        prefs.sortOrderPref.setSummary(prefs.sortOrderLabel(s));
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetSortOrder", s, Long.valueOf(0L));
        return true;
    }
}
