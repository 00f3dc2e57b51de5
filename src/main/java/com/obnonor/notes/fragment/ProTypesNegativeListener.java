/*
 * On the negative button of the pro-types conversion dialog, dismisses it and sends a
 * Dialog/ProTypesConversion/Negative analytics event with value zero.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class ProTypesNegativeListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;

    ProTypesNegativeListener(CatchDialogFragment frag) {
        fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "ProTypesConversion", "Negative", 0L);
    }
}
