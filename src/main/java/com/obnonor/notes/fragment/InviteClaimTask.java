/*
 * Claims a space invite from an invite id and a claim token, then reports the outcome unless the
 * task is silent. The background step checks registration and then connectivity. If either check
 * fails, a non-silent task appends the invite to a JSON array kept in the default shared
 * preferences under pending_stream_invites, and a silent task only returns -3. Otherwise the API
 * client makes the claim. The main-thread step maps the code to a toast, to opening Notes, or to a
 * sync on success.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.Invite;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.util.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteClaimTask extends AsyncTask<String, Void, Integer> {
    /**
     * When true, no invite is queued and no result is shown.
     */
    private boolean silent;
    /**
     * The same Invite carries the id into the claim call, and the success toast reads its
     * inviteName afterwards.
     */
    private Invite api;
    private MPWrapper metrics;
    private Context context;


    @Override
    protected Integer doInBackground(String... o) {
        return claimInvite(o);
    }

    @Override
    protected void onPostExecute(Integer o) {
        showClaimResult(o);
    }

    // -1: not registered, -2: no network, -3: skipped silently; otherwise the API result.
    protected Integer claimInvite(String... params) {
        int code;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        AccountPrefs prefs = AccountPrefs.from(context);
        // Expects params[0] to be the invite id and params[1] the claim token; a shorter array
        // throws.
        api.inviteId = params[0];
        String claim_token = params[1];
        if (prefs.isRegistered()) {
            // No connectivity manager, no active network, or a network that is not connected all
            // count as offline.
            if (connectivityManager == null || (connectivityManager.getActiveNetworkInfo() == null) || !connectivityManager.getActiveNetworkInfo().isConnected()) {
                if (!silent) {
                    code = -2;
                    queueInvite(api.inviteId, claim_token);
                } else {
                    code = -3;
                }
            } else {
                LorreBexApiClient client = new LorreBexApiClient(context);
                client.setAuthToken(prefs.authToken);
                // The client's code is passed through unchanged; showClaimResult treats 1 as
                // success and 9 as taken.
                code = client.claimInvite(api, claim_token);
                client.close();
            }
        } else {
            if (!silent) {
                code = -1;
                queueInvite(api.inviteId, claim_token);
            } else {
                code = -3;
            }
        }
        return code;
    }

    protected void showClaimResult(Integer result) {
        super.onPostExecute(result);

        if (!silent) {
            if (result == -2) {
                Toast.makeText(context, R.string.stream_invite_claim_unsuccessful_no_network, Toast.LENGTH_LONG).show();
            } else if (result == -1) {
                // Unregistered users are sent to Notes with the SHOW_DIALOG extra; NEW_TASK lets a
                // context that is not an activity start it.
                Intent startIntent = new Intent(context, Notes.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("com.obnonor.notes.Notes.extra.SHOW_DIALOG", 16);
                context.startActivity(startIntent);
            } else if (result == 9) {
                Toast.makeText(context, R.string.stream_invite_claim_unsuccessful_taken, Toast.LENGTH_LONG).show();
            } else if (result == 1) {
                String successMessage = context.getString(R.string.stream_invite_claim_successful, api.inviteName);
                Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
                SyncService.startSyncIfEnabled(context);

                // Skips the restart when the context already is the Notes activity.
                if (!(context instanceof Notes)) {
                    Intent startIntent = new Intent(context, Notes.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }

                if (metrics != null) {
                    metrics.trackEvent("Space Invitation Claimed", null);
                }
            } else {
                Toast.makeText(context, R.string.stream_invite_claim_unsuccessful, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void queueInvite(String id, String claim_token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String inviteList = preferences.getString("pending_stream_invites", null);

        JSONArray jsonArray;
        // A missing or unparseable stored list starts a new array, so a corrupt value is replaced
        // and its earlier entries are lost.
        if (inviteList == null) {
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(inviteList);
            } catch (JSONException e) {
                jsonArray = new JSONArray();
            }
        }

        if (jsonArray != null) {
            try {
                JSONObject currentInviteObject = new JSONObject();
                currentInviteObject.put("id", id);
                currentInviteObject.put("claim_token", claim_token);
                // Entries are appended without a duplicate check, so queueing the same invite
                // twice stores it twice.
                jsonArray.put(currentInviteObject);
            } catch (JSONException e) {
                // Something went wrong with inner json creation... silently fail.
            }
        }

        PreferenceUtils.putStringPreference(preferences,
                "pending_stream_invites", jsonArray.toString());
    }

    /**
     * Not silent, with metrics, so a successful claim is tracked.
     */
    public InviteClaimTask(Context context, MPWrapper metrics) {
        this.silent = false;
        this.context = context;
        this.api = new Invite();
        this.metrics = metrics;
    }


    /**
     * Leaves metrics null, so no claim event is tracked from this constructor.
     */
    public InviteClaimTask(Context context, boolean silent) {
        this.silent = false;
        this.context = context;
        this.api = new Invite();
        this.silent = silent;
    }
}
