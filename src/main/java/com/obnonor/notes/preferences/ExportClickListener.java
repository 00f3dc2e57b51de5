/*
 * Starts the controller's note export when the export preference is clicked and records the click
 * as an analytics event; returning true marks the click as handled so no further click handling
 * runs.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class ExportClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    ExportClickListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        prefs.exportNotes();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedExport", "", Long.valueOf(0L));
        return true;
    }
}
