/*
 * Locks the app on demand: it marks the user locked, finishes the preferences activity with a
 * USER_LOCKED result, then logs the click.
 */
package com.obnonor.notes.preferences;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

class LockNowListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    LockNowListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        prefs.activity.setUserLocked(true);
        // The result is set before finish so that the caller receives it.
        prefs.activity.setResult(Activity.RESULT_OK, new Intent("com.obnonor.notes.NotePreferences.action.USER_LOCKED"));
        prefs.activity.finish();
        // finish() only schedules the activity's end, so this call and the return still run after
        // it.
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedLockNow", "", Long.valueOf(0L));
        return true;
    }
}
