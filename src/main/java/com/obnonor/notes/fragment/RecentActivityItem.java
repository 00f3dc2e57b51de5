package com.obnonor.notes.fragment;

import com.lorrebex.api.RecentActivity;

/**
 * One row of the recent activity list; the list shows label through toString.
 */
public class RecentActivityItem {
    public String label;
    public RecentActivity activity;
    public long timestamp;

    public RecentActivityItem(String label, RecentActivity activity, long timestamp) {
        this.label = label;
        this.activity = activity;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Set the toString property for displaying the activity on a list
        return label;
    }
}
