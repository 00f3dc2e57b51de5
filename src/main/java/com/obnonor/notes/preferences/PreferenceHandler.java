/*
 * Message handler that shows dialog 4 on the preferences activity for a message whose what is 0.
 * It holds the activity only through a weak reference.
 */
package com.obnonor.notes.preferences;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class PreferenceHandler extends Handler {

    PreferenceHandler(NotePreferencesActivity parent) {
        this.activityRef = new WeakReference<NotePreferencesActivity>(parent);
    }

    WeakReference activityRef;

    @Override
    public void handleMessage(Message msg) {
        // Once the reference is null or its activity has been collected, every message goes to the
        // default handling.
        if(null == activityRef || null == activityRef.get()) {
            super.handleMessage(msg);
            return;
        }
        NotePreferencesActivity activity = (NotePreferencesActivity)activityRef.get();
        switch(msg.what) {
        case 0:
            activity.showDialog(4);
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
