/*
 * Handles a tap on a preference by asking the controller's activity to show its managed dialog
 * with id 6, then logging an analytics event under the NotePreferences category.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

/**
 * Click listener that shows the open source licenses dialog.
 */
class LicensesClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController notePreferences;

    LicensesClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        notePreferences.activity.showDialog(6);

        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedLicenses", "", (long) 0);

        // Returning true tells the preference framework the click was consumed.
        return true;
    }

}
