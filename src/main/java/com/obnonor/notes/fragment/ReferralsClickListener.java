/*
 * Opens the send-referrals screen through an action intent when tapped and records a Referrals
 * event when the fragment has metrics. Taps while the fragment is detached do nothing.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

class ReferralsClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    ReferralsClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            // Show the referrals action
            Intent intent = new Intent("com.obnonor.notes.Referrals.action.SEND_REFERRALS");
            fragment.startActivity(intent);
            if (fragment.metrics != null) {
                fragment.metrics.recordEvent("Create New Space - Referrals", null);
            }
        }
    }
}
