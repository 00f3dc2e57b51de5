/*
 * Opens the Passcode screen with the set action when the change-passcode preference is clicked,
 * then logs the click as an analytics event.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.lorrebex.security.Passcode;

class ChangePasscodeListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    ChangePasscodeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // The intent names the Passcode class explicitly and carries the action string with no
        // data URI, so it launches that screen directly rather than being resolved by action.
        prefs.activity.startActivity(new Intent("com.obnonor.notes.Passcode.action.SET", null, prefs.activity, Passcode.class));
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedChangePasscode", "", Long.valueOf(0L));
        return true;
    }
}
