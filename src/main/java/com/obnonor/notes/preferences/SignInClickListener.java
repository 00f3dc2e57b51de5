/*
 * Starts the sign-in slideshow through an intent action when the sign-in preference is clicked,
 * skips the launch when the controller holds no activity, and logs the click either way.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.preference.Preference;

class SignInClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    SignInClickListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (prefs.activity != null) {
            // The intent is resolved by action alone, so some installed activity must declare this
            // action or startActivity throws ActivityNotFoundException.
            Intent intent = new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW");
            prefs.activity.startActivity(intent);
        }
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedSignInCatch", "", Long.valueOf(0L));
        return true;
    }
}
