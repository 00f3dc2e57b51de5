/*
 * On the switch account dialog's negative button, clears the stored account preferences and asks
 * SyncService to sign out.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;

class SwitchAccountNegativeListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    SwitchAccountNegativeListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Both steps need the activity as context. When the fragment is detached they are skipped,
        // but the analytics event below is still sent.
        if (this.fragment.getActivity() != null) {
            AccountPrefs.from(this.fragment.getActivity()).reset();
            // The reset runs before the sign-out request is sent. The intent names SyncService
            // explicitly and carries the SIGN_OUT action.
            SyncService.startSyncService(this.fragment.getActivity(),
                    new Intent("com.obnonor.intent.action.SIGN_OUT", null, this.fragment.getActivity(),
                            SyncService.class));
        }
        EasyTracker.getTracker().sendEvent("Dialog", "SwitchAccount", "Negative", 0L);
    }
}
