/*
 * Opens the recent activity settings only when AccountPrefs reports a registered account;
 * otherwise it asks the activity to show dialog id 7. Either branch then logs the click as an
 * analytics event and returns true, so the click is always treated as handled.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.preference.Preference;

import com.lorrebex.account.AccountPrefs;

class RecentActivityClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    RecentActivityClickListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(AccountPrefs.from(prefs.activity).isRegistered())
            prefs.activity.startActivity(new Intent(prefs.activity, RecentActivityPrefsActivity.class));
        else
            prefs.activity.showDialog(7);
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedRecentActivity", "", Long.valueOf(0L));
        return true;
    }
}
