/*
 * Reacts to a click on the use-passcode checkbox. The checkbox has already taken its new state
 * when this listener runs, so checked means the user is turning the passcode on and unchecked
 * means turning it off.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.lorrebex.security.Passcode;
import com.obnonor.util.PreferenceUtils;

class PasscodeToggleListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    PasscodeToggleListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (prefs.usePasscodePref.isChecked())
        {
            // The flag is written as false while the Passcode screen runs under request code 111;
            // nothing here stores it as true.
            PreferenceUtils.putBooleanPreference(prefs.prefs, NotePreferencesController.KEY_USE_PASSCODE, false);
            prefs.activity.startActivityForResult(new Intent("com.obnonor.notes.Passcode.action.SET", null, prefs.activity, Passcode.class), 111);
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "EnabledPasscode", "", Long.valueOf(0L));
        }
        else
        {
            // Turning the passcode off removes the noteprefs_passcode entry from the preferences.
            PreferenceUtils.removePreference(prefs.prefs, "noteprefs_passcode");
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "DisabledPasscode", "", Long.valueOf(0L));
        }
        return true;
    }
}
