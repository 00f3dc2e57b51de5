/*
 * Passes the email the user picked from a list dialog on to the hosting activity and records the
 * pick in analytics. The array index comes straight from the dialog's which value, so the list
 * rows must be shown in the same order as emails.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class ContactEmailChoiceListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final String[] emails;
    ContactEmailChoiceListener(CatchDialogFragment fragment, String[] emails) {
        this.fragment = fragment;
        this.emails = emails;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // An activity that implements EmailSelectionListener is used first, and
        // ContactSelectionListener is tried only otherwise, so an activity that implements both is
        // called once.
        if (this.fragment.getActivity() instanceof EmailSelectionListener) {
            EmailSelectionListener selectionListener = (EmailSelectionListener) fragment.getActivity();
            selectionListener.onEmailSelected(emails[which]);
        }
        else if (this.fragment.getActivity() instanceof ContactSelectionListener) {
            ContactSelectionListener contactListener = (ContactSelectionListener) this.fragment.getActivity();
            contactListener.onEmailSelected(emails[which]);
        }
        EasyTracker.getTracker().sendEvent("Dialog", "SharedStreamResolveContactEmail", "Selected", 0L);
    }
}
