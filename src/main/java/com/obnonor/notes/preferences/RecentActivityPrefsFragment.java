/*
 * Fragment form of the recent-activity notification settings: it loads recent_activity and
 * installs a NotificationPrefs controller via setController, which registers it with the host and
 * runs its onCreate.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.obnonor.notes.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RecentActivityPrefsFragment extends PreferencesHostFragment {
	NotificationPrefs recentController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add preferences
		addPreferencesFromResource(R.xml.recent_activity);

		// add controller
		recentController = new NotificationPrefs(getActivity(), this);

		// set controller
		setController(recentController);
	}

}
