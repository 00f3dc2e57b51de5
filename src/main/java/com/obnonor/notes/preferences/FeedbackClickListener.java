/*
 * Handles a tap on a preference by asking the controller's activity to show its managed dialog
 * with id 5, then logging an analytics event under the NotePreferences category.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

/**
 * Click listener that opens the feedback dialog.
 */
class FeedbackClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController notePreferences;

    FeedbackClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        notePreferences.activity.showDialog(5);

        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedFeedback", "", (long) 0);

        // Returning true tells the preference framework the click was consumed.
        return true;
    }
}
