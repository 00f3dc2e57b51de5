/*
 * Handles the positive button of the stream-limit dialog and takes one of three paths by account
 * state. Unregistered users get the sign-up activity, and registered users below account level 2
 * get the buy/compare screen. All other users get a mail intent to the feedback address, with
 * device details appended to the body. A StreamLimitReached/Positive analytics event is sent on
 * every path.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;

class StreamLimitFeedbackListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    final AccountPrefs account;

    StreamLimitFeedbackListener(CatchDialogFragment frag, AccountPrefs account) {
        this.fragment = frag;
        this.account = account;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (!account.isRegistered()) {
            // Sign-up is launched by action string alone, and only when an activity is attached.
            if (fragment.getActivity() != null) {
                fragment.getActivity().startActivity(new Intent("com.lorrebex.signin.SignInActivity.action.SIGN_UP"));
            }
        } else if (account.accountLevel < 2) {
            NotePreferencesController.openBuyCompare(fragment.getActivity());
        } else {
            String ending = "";
            try {
                // The details come from android.os.Build fields. Any exception leaves ending
                // empty, so the mail is still sent with the plain body.
                ending = "\n\n----\n" + "Manufacturer: " + Build.MANUFACTURER + "\nDevice: " + Build.MODEL + " (\"" + Build.DEVICE + "\")\nBrand: " + Build.BRAND + "\nOS: Android " + Build.VERSION.RELEASE + "\nBuild: " + Build.DISPLAY;
            } catch (Exception e) {
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + fragment.getString(R.string.feedback_email_address)));
            intent.putExtra(Intent.EXTRA_SUBJECT, fragment.getString(R.string.premier_email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, fragment.getString(R.string.premier_email_body) + ending);
            // FLAG_ACTIVITY_NEW_TASK starts the mail handler in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fragment.startActivity(intent);
        }
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "StreamLimitReached", "Positive", 0L);
    }
}
