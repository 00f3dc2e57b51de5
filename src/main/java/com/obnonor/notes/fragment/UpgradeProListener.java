/*
 * Positive button of the pro-types conversion dialog: dismisses it, opens the buy/compare screen
 * through NotePreferencesController with the host activity, and sends a
 * ProTypesConversion/Positive analytics event.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.obnonor.notes.preferences.NotePreferencesController;

class UpgradeProListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;

    UpgradeProListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        NotePreferencesController.openBuyCompare(fragment.getActivity());
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "ProTypesConversion", "Positive", 0L);
    }
}
