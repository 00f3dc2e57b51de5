package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.n;

/**
 * Cancel path for the switch-account dialog; account prefs and notes are left untouched.
 */
class SwitchAccountCancelListener implements DialogInterface.OnCancelListener {
    final CatchDialogFragment fragment;
    SwitchAccountCancelListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        n.b().a("Dialog", "SwitchAccount", "Canceled", 0L);
    }
}
