/*
 * Keeps the list font-size summary in step with a newly chosen value and logs the choice.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class ListFontSizeChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    ListFontSizeChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // The value is parsed from its string form, so the chosen entry must be numeric; the
        // summary is set on the controller's textScalePref.
        float f = Float.parseFloat(obj.toString());
        prefs.textScalePref.setSummary(prefs.fontSizeLabel(f));
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetListFontSize", (String) obj, Long.valueOf(0L));
        return true;
    }
}
