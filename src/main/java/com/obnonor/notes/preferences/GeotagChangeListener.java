/*
 * Only logs whether geotagging was switched on or off; it changes no state of its own.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class GeotagChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    GeotagChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // A checkbox preference delivers its new value as a Boolean; returning true below lets the
        // framework store it.
        boolean enabled = (Boolean) obj;
        com.google.analytics.tracking.android.EasyTracker.getTracker()
                .sendEvent("NotePreferences", enabled ? "EnabledGeotagging" : "DisabledGeotagging", "", Long.valueOf(0L));
        return true;
    }
}
