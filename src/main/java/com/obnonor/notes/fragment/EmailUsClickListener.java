/*
 * Opens the app's feedback flow when tapped, with a message built from a string resource filled in
 * with the stored account user name. Taps while the fragment is detached do nothing.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.util.Feedback;

class EmailUsClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    EmailUsClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity() != null) {
            // Send feedback with a message that includes the account's user name
            AccountPrefs accountPrefs = AccountPrefs.from(fragment.getActivity());
            String message = fragment.getString(R.string.nova_buy_email_us_message, accountPrefs.username);
            // The cast throws ClassCastException if the activity's application object is not a
            // NotesApplication.
            Feedback.sendFeedback(fragment.getActivity(), message, (NotesApplication)fragment.getActivity().getApplication());
        }
    }
}
