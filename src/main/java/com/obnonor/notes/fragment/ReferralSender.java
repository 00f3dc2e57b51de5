/*
 * Sends one email invite per contact in the background and reports the outcome on the main thread.
 * onPreExecute hides the fragment's send button and shows its progress view. sendReferrals records
 * each invite's status in contact order and returns the failure count. showReferralResult turns
 * that count into metrics, a toast and, on any failure, one callback per failed address to the
 * activity, then restores the button. The results list is shared between the background and
 * main-thread steps.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.Invite;
import com.obnonor.notes.R;

import java.util.ArrayList;

class ReferralSender extends AsyncTask<Void, Void, Integer> {
    final ReferralsFragment fragment;

    private Context context;
    private ArrayList<String> contacts;
    /**
     * One status per contact, with index i matching contacts.get(i); only a status of 1 counts as
     * success.
     */
    private ArrayList<Integer> results;
    /**
     * Chooses the toast for the all-succeeded case: the with-invalid text and a long duration when
     * true, the plain text and a short duration otherwise.
     */
    private boolean hasInvalid;

    public ReferralSender(ReferralsFragment fragment, Context context, ArrayList<String> contacts, boolean hasInvalid) {
        this.fragment = fragment;
        // Holds the application context rather than the one passed in, so the task does not keep a
        // reference to the activity.
        this.context = context.getApplicationContext();
        this.contacts = contacts;
        this.hasInvalid = hasInvalid;
        this.results = new ArrayList<Integer>(this.contacts.size());
    }

    @Override
    protected void onPreExecute() {
        if (fragment.sendButton != null) {
            fragment.sendButton.setVisibility(View.INVISIBLE);
        }
        if (fragment.progress != null) {
            fragment.progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return sendReferrals(voids);
    }

    @Override
    protected void onPostExecute(Integer failed) {
        showReferralResult(failed);
    }

    protected Integer sendReferrals(Void... voids) {
        // Send referrals to the service
        AccountPrefs accountPrefs = AccountPrefs.from(context);
        LorreBexApiClient client = new LorreBexApiClient(context);
        // Each invite is sent with the stored account's auth token.
        client.setAuthToken(accountPrefs.authToken);

        int failures = 0;

        // Invites go one at a time and a failure does not stop the rest. Example: three contacts
        // with statuses 1, 0, 1 give results [1, 0, 1] and return 1.
        for (int i = 0; i < contacts.size(); i++) {
            Invite invite = new Invite();
            invite.email = contacts.get(i);
            invite.type = "email";
            int result = client.sendInvite(invite);
            // The list starts empty and grows by one each pass, so inserting at i is the same as
            // appending and keeps it aligned with contacts.
            results.add(i, result);
            if (result != 1) {
                failures++;
            }
        }

        client.close();
        return failures;
    }

    protected void showReferralResult(Integer failed) {
        // Continuing the example, 3 - 1 = 2 successes. With no contacts both numbers are 0, which
        // counts as all succeeded and shows the success toast.
        int successes = results.size() - failed;

        // Generate metrics for the result
        if (fragment.metrics != null) {
            // One Referral Sent event for each successful invite.
            for (int i = 0; i < successes; i++) {
                fragment.metrics.logEvent("Referral Sent", null);
            }
            for (int i = 0; i < failed; i++) {
                // Failures are not tracked
            }
        }

        // Show a toast indicating result
        if (successes == results.size()) {
            // When all of the invitations were successful
            Toast.makeText(context,
                    hasInvalid
                            ? R.string.toast_referrals_successful_with_invalid
                            : R.string.toast_referrals_successful,
                    hasInvalid ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } else if (failed == results.size()) {
            // When all of the invitations were unsuccessful
            Toast.makeText(context, R.string.toast_referrals_all_unsuccessful, Toast.LENGTH_LONG).show();
            // Both failure branches tell the activity about each failed address.
            reportFailedReferrals();
        } else {
            // When some of the invitations were unsuccessful
            Toast.makeText(context, R.string.toast_referrals_some_unsuccessful, Toast.LENGTH_LONG).show();
            reportFailedReferrals();
        }

        // Progress and button are restored after the toast, undoing onPreExecute.
        if (fragment.progress != null) {
            fragment.progress.setVisibility(View.INVISIBLE);
        }
        if (fragment.sendButton != null) {
            fragment.sendButton.setVisibility(View.VISIBLE);
        }
    }

    private void reportFailedReferrals() {
        // If the enclosing activity accepts the interface, notify it of failures
        if (fragment.getActivity() instanceof ReferralFailureListener) {
            // Only an activity that implements ReferralFailureListener is told; any other activity
            // gets just the toast.
            ReferralFailureListener listener = (ReferralFailureListener)fragment.getActivity();
            // Find all the results that didn't succeed
            for (int i = 0; i < results.size(); i++) {
                // The boxed status is unboxed for the comparison, and every status other than 1 is
                // reported with the contact at the same index.
                if (results.get(i) != 1) {
                    listener.onReferralFailed(contacts.get(i));
                }
            }
        }
    }
}
