/*
 * Sends an email invite for a space and toasts the outcome, with different wording when reinvite
 * is set. The background step checks the address, reads the space's server id by its local row id,
 * and calls the API client only if the user is registered and that id is not "-1". Every other
 * path returns 0. On a result of 1 the main thread tracks the sent event and notifies the
 * PeopleCallback; any other result tracks a failure.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.Invite;
import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamsContract;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteSendTask extends AsyncTask<String, Void, Integer> {
    /**
     * Public so callers can set it before execute; it changes only the toast text.
     */
    public boolean reinvite = false;

    private Context context;
    private PeopleCallback listener;
    private Invite invite;
    private String streamApiId;
    private MPWrapper metrics;
    private long streamId;


    @Override
    protected Integer doInBackground(String... o) {
        return sendInvite(o);
    }

    @Override
    protected void onPostExecute(Integer o) {
        showInviteResult(o);
    }

    protected Integer sendInvite(String... params) {
        int result = 0;

        if ("email".equals(invite.type)) {
            String addy = params[0];
            Pattern email = Pattern.compile(".+@.+\\.[a-z]+");
            Matcher m = email.matcher(addy);
            if (m.matches()) {
                invite.email = addy;
            } else {
                return result;
            }
        } else {
            // Only the "email" type is sent; any other type returns 0 with no network call.
            return result;
        }

        AccountPrefs prefs = AccountPrefs.from(context);

        if (prefs.isRegistered()) {
            Cursor c = context.getContentResolver().query(
                    ContentUris.withAppendedId(
                            StreamsContract.STREAMS_URI, streamId
                    ),
                    new String[]{"stream_api_id"},
                    null,
                    null,
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    streamApiId = c.getString(c.getColumnIndexOrThrow(
                            "stream_api_id"
                    ));
                    // A server id of "-1" skips the call and leaves the result at 0.
                    if (!streamApiId.equals("-1")) {
                        LorreBexApiClient client = new LorreBexApiClient(context);
                        client.setAuthToken(prefs.authToken);
                        result = client.createInvite(invite, streamApiId);
                        client.close();
                    }
                }
                c.close();
            }
        }

        return result;
    }

    protected void showInviteResult(Integer result) {
        if (result == 1) {
            int message = reinvite ? R.string.stream_reinvite_successful : R.string.stream_invite_successful;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            if (metrics != null) {
                metrics.trackEvent("Space Invitation Sent", null);
            }

            if (listener != null) {
                listener.onComplete();
            }
        } else {
            int message = reinvite ? R.string.stream_reinvite_unsuccessful : R.string.stream_invite_unsuccessful;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            if (metrics != null) {

                metrics.trackEvent("Space Invitation Failed", null);
            }
        }
    }

    public InviteSendTask(Context context, PeopleCallback listener, long streamId, String type, MPWrapper metrics) {
        // Keeps the application context, so the task does not hold on to the calling activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.streamId = streamId;
        this.invite = new Invite();
        invite.type = type;
        this.metrics = metrics;
    }
}
