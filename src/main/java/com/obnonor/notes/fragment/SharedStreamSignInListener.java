/*
 * On the shared stream dialog's positive button, closes the dialog and starts the sign-in
 * slideshow by its intent action through the fragment. It then logs a SharedStreamNeedAccount
 * Positive event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;

class SharedStreamSignInListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    SharedStreamSignInListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.fragment.startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
        EasyTracker.getTracker().sendEvent("Dialog", "SharedStreamNeedAccount", "Positive", 0L);
    }
}
