/*
 * On the switch account dialog's positive button, opens ClearNotes with the SIGN_IN extra set to
 * true and then logs the event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.ClearNotes;

class SwitchAccountPositiveListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    SwitchAccountPositiveListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The activity is needed to build the explicit intent, so nothing starts while the
        // fragment is detached.
        if (this.fragment.getActivity() != null) {
            Intent clearNotes = new Intent(this.fragment.getActivity(), ClearNotes.class);
            clearNotes.putExtra("com.obnonor.notes.ClearNotes.extra.SIGN_IN", true);
            this.fragment.startActivity(clearNotes);
        }
        EasyTracker.getTracker().sendEvent("Dialog", "SwitchAccount", "Positive", 0L);
    }
}
