/*
 * Handles a tap on a preference by opening a web page in a viewer app and then logging an
 * analytics event. The address comes from a string resource formatted by the controller, and the
 * controller's activity starts the intent.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.obnonor.notes.R;

/**
 * Click listener that opens the FAQ page.
 */
class FaqClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController notePreferences;

    FaqClickListener(NotePreferencesController notePreferences) {
        this.notePreferences = notePreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
                .parse(notePreferences.formatString(R.string.catch_android_faq_url)));
        // If no installed app can handle the view intent, startActivity throws
        // ActivityNotFoundException, and that exception leaves this listener.
        notePreferences.activity.startActivity(i);

        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedFAQ", "", (long) 0);

        // Returning true tells the preference framework the click was handled.
        return true;
    }

}
