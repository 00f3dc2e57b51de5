package com.obnonor.notes.fragment;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Listens for changes to the database, and refreshes the activity list.
 */
class RecentActivityObserver extends ContentObserver {
    final RecentActivityFragment fragment;

    /**
     * onChange is delivered on the given handler's thread.
     */
    RecentActivityObserver(RecentActivityFragment parent, Handler handler) {
        super(handler);
        this.fragment = parent;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Reloads the whole list on every change, whether or not selfChange is set.
        fragment.loadActivities();
    }
}
