/*
 * Maps numeric message codes to actions on the Spacemaker fragment in a SherlockFragmentActivity.
 * The activity is held only through a weak reference, so queued messages don't keep it alive. Code
 * 0 invalidates the options menu, 1 restarts loader 0, 2 updates space progress, 3 refreshes the
 * plan buttons, and 4 passes arg1 to updateOtpButtons. The fragment is looked up by its layout id
 * for each message. Unknown codes, or an activity that has been collected, go to the default
 * Handler.
 */
package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnonor.notes.R;

import java.lang.ref.WeakReference;

class SpacemakerHandler extends Handler {
    /**
     * A raw WeakReference; the cast below requires it to hold a SherlockFragmentActivity.
     */
    WeakReference activityRef;

    @Override
    public void handleMessage(Message message) {
        if (activityRef != null && activityRef.get() != null) {
            SherlockFragmentActivity activity = (SherlockFragmentActivity) activityRef.get();
            switch (message.what) {
                case 0:
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    }
                    break;
                case 1:
                    if (activity != null && activity.getSupportFragmentManager() != null) {
                        // The fragment is looked up for each message, so a missing fragment just
                        // skips the update.
                        Spacemaker spacemaker = (Spacemaker) activity.getSupportFragmentManager().findFragmentById(R.id.spacemaker_fragment);
                        if (spacemaker != null && spacemaker.getLoaderManager() != null) {
                            // restartLoader drops loader 0's current data and loads again, with
                            // spacemaker as the callbacks.
                            spacemaker.getLoaderManager().restartLoader(0, null, spacemaker);
                        }
                    }
                    break;
                case 2:
                    if (activity != null && activity.getSupportFragmentManager() != null) {
                        Spacemaker spacemaker = (Spacemaker) activity.getSupportFragmentManager().findFragmentById(R.id.spacemaker_fragment);
                        if (spacemaker != null) {
                            spacemaker.updateSpaceProgress();
                        }
                    }
                    break;
                case 3:
                    if (activity != null && activity.getSupportFragmentManager() != null) {
                        Spacemaker spacemaker = (Spacemaker) activity.getSupportFragmentManager().findFragmentById(R.id.spacemaker_fragment);
                        if (spacemaker != null) {
                            spacemaker.refreshPlanButtons();
                        }
                    }
                    break;
                case 4:
                    if (activity != null && activity.getSupportFragmentManager() != null) {
                        Spacemaker spacemaker = (Spacemaker) activity.getSupportFragmentManager().findFragmentById(R.id.spacemaker_fragment);
                        // arg1 carries the space count that CreateSpaceCallback puts in message 4.
                        int arg = message.arg1;
                        if (spacemaker != null) {
                            spacemaker.updateOtpButtons(arg);
                        }
                    }
                    break;
                default:
                    super.handleMessage(message);
            }
        } else {
            super.handleMessage(message);
        }
    }

    SpacemakerHandler(SherlockFragmentActivity activity) {
        this.activityRef = new WeakReference(activity);
    }
}
