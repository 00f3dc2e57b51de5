package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.analytics.tracking.android.n;

class InviteConversionPositiveListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    InviteConversionPositiveListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Guarded because getActivity is null once the fragment is detached; the n.b().a call
        // still runs either way.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
        }
        n.b().a("Dialog", "InviteConversion", "Positive", 0L);
    }
}
