/*
 * Signs a user in or up against the account API on a background thread, then reports the outcome
 * on the UI thread. doInBackground takes the e-mail and password, returns 1 on success and any
 * other code on failure, and stores the account preferences only on success. onPostExecute reads
 * that code: on success it shows a toast, sends analytics events, starts a sync when enabled and
 * finishes the activity with RESULT_OK; on failure it shows an error toast and records the
 * problem.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.SignIn;
import com.obnonor.notes.adapter.GhostSpaceItem;

/**
 * Signs in (mode 1) or signs up (mode 0) with an e-mail address and a password
 * (execute(email, password)), stores the account and ends the sign-in screen with RESULT_OK.
 */
class RegisterEmailTask extends AsyncTask<String, Void, Integer> {
	final SignInFragment fragment;
	final SignIn activity;
	private final Context context;
	private final int mode;
	private final boolean onLaunch;
	private final boolean accountReminder;

	RegisterEmailTask(SignInFragment fragment, SignIn activity, int mode, boolean onLaunch, boolean accountReminder) {
		this.fragment = fragment;
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.mode = mode;
		this.onLaunch = onLaunch;
		this.accountReminder = accountReminder;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// The first two params must be present; fewer than two throws
		// ArrayIndexOutOfBoundsException.
		String email = params[0];
		String password = params[1];
		UserAccount response = new UserAccount();
		LorreBexApiClient client = new LorreBexApiClient(context);
		int result;
		// Mode 1 reads the account directly with the credentials; every other mode runs the chain
		// of calls below.
		if (mode == 1) {
			result = client.getAccountInfo(email, password, response);
		} else {
			StringBuffer ticket = new StringBuffer();
			result = client.getLoginTicket(ticket);
			StringBuffer authCode = new StringBuffer();
			// Each step runs only when the previous one returned 1, so result ends as the first
			// failing code, or 1 when every step succeeds; the client calls fill the buffers.
			if (result == 1) {
				result = client.registerAccount(email, password, null, "YOUR_CLIENT_ID", ticket.toString(), true, authCode);
			}
			StringBuffer token = new StringBuffer();
			if (result == 1) {
				result = client.fetchAccessToken(authCode.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
			}
			if (result == 1) {
				client.setAccessToken(token.toString());
				// After the access token is set on the client, the account is read with null
				// credentials.
				result = client.getAccountInfo(null, null, response);
			}
		}
		// The client is closed on both paths before the result is checked.
		client.close();
		// On failure nothing is written to the preferences.
		if (result == 1) {
			AccountPrefs prefs = AccountPrefs.from(context);
			prefs.applyResponse(response);
			prefs.loginType = "snaptic";
			prefs.savePreferences();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		String label = mode == 1 ? "SignIn" : "SignUp";
		if (result == 1) {
			int message = R.string.toast_sign_in_success;
			// Only mode 0 gets the sign-up messages; on launch it also enables the ghost space
			// item.
			if (mode == 0) {
				message = onLaunch ? R.string.toast_sign_up_success_on_launch : R.string.toast_sign_up_success;
				if (onLaunch) {
					GhostSpaceItem.setEnabled(context, true);
				}
			}
			// The toast is long only for a sign-up on launch.
			Toast.makeText(context, message, onLaunch && mode == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			EasyTracker.getTracker().sendEvent("SignIn", "Email", label, 0L);
			fragment.analytics.track("Registration Completed", fragment.getAnalyticsFormParams());
			SyncService.startSyncIfEnabled(context);
			activity.finishWithResult(true, Activity.RESULT_OK);
		} else {
			Toast.makeText(context, R.string.toast_sign_in_error, Toast.LENGTH_SHORT).show();
			EasyTracker.getTracker().sendEvent("SignIn", "Email", label + "Failure", 0L);
			fragment.analytics.track("Registration Problem", fragment.getAnalyticsFormParams());
		}
	}
}
