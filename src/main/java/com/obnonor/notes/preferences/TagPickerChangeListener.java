/*
 * Logs whether the tag picker preference was switched on or off; it changes nothing else.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class TagPickerChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    TagPickerChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // The checkbox's new value arrives as a Boolean; returning true lets the framework store
        // it.
        boolean enabled = (Boolean) obj;
        com.google.analytics.tracking.android.EasyTracker.getTracker()
                .sendEvent("NotePreferences", enabled ? "EnabledTagPicker" : "DisabledTagPicker", "", Long.valueOf(0L));
        return true;
    }
}
