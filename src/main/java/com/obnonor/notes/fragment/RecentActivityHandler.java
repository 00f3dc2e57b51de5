package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

/**
 * Handles messages for the recent activity list.
 */
class RecentActivityHandler extends Handler {
    final RecentActivityFragment fragment;

    /**
     * The no-argument Handler binds to the creating thread's looper, so handleMessage runs on that
     * thread.
     */
    RecentActivityHandler(RecentActivityFragment parent) {
        super();
        this.fragment = parent;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Sent by RecentActivityLoader once the new list adapter is in place.
            case 0:
                // Loading complete - update the action bar, if present.
                if (fragment.getSherlockActivity() != null) {
                    fragment.getSherlockActivity().invalidateOptionsMenu();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
