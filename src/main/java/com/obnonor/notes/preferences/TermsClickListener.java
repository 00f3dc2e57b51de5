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
 * Click listener that opens the Terms of Use page.
 */
class TermsClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Supplies both the string formatter and the activity that launches the intent.
     */
    final NotePreferencesController notePreferences;

    TermsClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                .parse(notePreferences.formatString(R.string.catch_terms_of_use_url)));
        notePreferences.activity.startActivity(i);

        // The action name ClickedTOU is what separates this tap from the other preference taps in
        // analytics.
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedTOU", "", (long) 0);

        return true;
    }

}
