/*
 * Shows the label for the newly chosen photo-capture value as the preference summary and logs that
 * value.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

class PhotoCaptureChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    PhotoCaptureChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        String s = (String) obj;
        // The summary comes from newValue because the framework stores the value only after this
        // returns true.
        prefs.photoCapturePref.setSummary(prefs.photoCaptureLabel(s));
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetPhotoCapture", s, Long.valueOf(0L));
        return true;
    }
}
