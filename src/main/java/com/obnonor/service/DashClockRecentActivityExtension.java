package com.obnonor.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.obnonor.notes.R;
import com.obnonor.notes.RecentActivity;

public class DashClockRecentActivityExtension extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnect) {
        setUpdateWhenScreenOn(true);
        super.onInitialize(isReconnect);
    }

    @Override
    protected void onUpdateData(int reason) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int count = prefs.getInt("num_activity_notifications", 0);

        if (count > 0) {
            publishUpdate(new ExtensionData()
                    .visible(true)
                    .icon(R.drawable.ic_stat_new_activity)
                    .status(Integer.toString(count))
                    .expandedTitle(getString(R.string.app_name))
                    .expandedBody(
                            getResources().getQuantityString(
                                    R.plurals.dashclock_recent_activity_expanded_body,
                                    count,
                                    count))
                    .clickIntent(new Intent(this, RecentActivity.class)));
        } else {
            // Publish an update with null data to clear the DashClock card.
            publishUpdate(null);
        }
    }

}
