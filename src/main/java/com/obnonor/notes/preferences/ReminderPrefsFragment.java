/*
 * Fragment form of the reminder settings: it loads the reminders preferences and installs a
 * ReminderPrefs controller via setController, which registers it with the host activity and runs
 * its onCreate.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.obnonor.notes.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReminderPrefsFragment extends PreferencesHostFragment {
    ReminderPrefs reminderController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add preferences
        addPreferencesFromResource(R.xml.reminders);

        // add controller
        reminderController = new ReminderPrefs(getActivity(), this);

        // set controller
        setController(reminderController);
    }
}
