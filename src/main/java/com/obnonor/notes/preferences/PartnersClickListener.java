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
 * Click listener that opens the partners page.
 */
class PartnersClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Supplies both the string formatter and the activity that launches the intent.
     */
    final NotePreferencesController notePreferences;

    PartnersClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                .parse(notePreferences.formatString(R.string.catch_android_partners_url)));
        notePreferences.activity.startActivity(i);

        // Every listener here uses the category NotePreferences, so only the action name tells the
        // events apart.
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedPartners", "", (long) 0);

        return true;
    }

}
