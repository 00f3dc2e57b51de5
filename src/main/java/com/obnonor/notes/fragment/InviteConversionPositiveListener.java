package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;

class InviteConversionPositiveListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    InviteConversionPositiveListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Guarded because getActivity is null once the fragment is detached; the EasyTracker.getTracker().sendEvent call
        // still runs either way.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
        }
        EasyTracker.getTracker().sendEvent("Dialog", "InviteConversion", "Positive", 0L);
    }
}
