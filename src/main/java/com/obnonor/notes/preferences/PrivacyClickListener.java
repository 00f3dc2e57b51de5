/*
 * Handles a tap on a preference by building an ACTION_VIEW intent for an address taken from a
 * string resource, formatted by the controller. The controller's activity starts the intent, and
 * an analytics event is sent afterwards.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.obnonor.notes.R;

/**
 * Click listener that opens the Privacy page.
 */
class PrivacyClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController notePreferences;

    PrivacyClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                .parse(notePreferences.formatString(R.string.catch_privacy_url)));
        // If no app can handle the intent, startActivity throws ActivityNotFoundException. The
        // event on the next line is then never sent.
        notePreferences.activity.startActivity(i);

        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedPrivacy", "", (long) 0);

        // Returning true marks the click as consumed.
        return true;
    }

}
