/*
 * Signs in to the server with a Google token off the main thread, then reports the outcome on it.
 * doInBackground returns the API's result code, or 0 when no token was given. On code 1 it saves
 * the account; on any other code it hands the token back to the AccountManager as invalid.
 * onPostExecute shows a toast and logs analytics with the launch and reminder flags. On success it
 * also starts a sync and closes the sign-in screen with RESULT_OK.
 */
package com.obnonor.notes.fragment;

import android.accounts.AccountManager;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the notes server with a Google token (execute(token, scope)), stores the account and
 * ends the sign-in screen with RESULT_OK. A refused token is given back to the AccountManager.
 */
class LoginGoogleTask extends AsyncTask<String, Void, Integer> {
	final SignInFragment fragment;
	final SignIn activity;
	private final Context context;
	private final boolean launch;
	private final boolean reminder;

	LoginGoogleTask(SignInFragment fragment, SignIn activity, boolean launch, boolean reminder) {
		this.fragment = fragment;
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.launch = launch;
		this.reminder = reminder;
	}

	@Override
	protected Integer doInBackground(String... params) {
		String token = params[0];
		// A null token skips the network call and yields 0, which onPostExecute treats as a
		// failure.
		if (token == null) {
			return 0;
		}
		UserAccount response = new UserAccount();
		LorreBexApiClient client = new LorreBexApiClient(context);
		int result = client.loginWithGoogle(token, response);
		client.close();
		if (result == 1) {
			AccountPrefs prefs = AccountPrefs.from(context);
			prefs.applyResponse(response);
			prefs.loginType = "google";
			prefs.savePreferences();
		} else {
			// Invalidating the refused token makes the next getAuthToken call fetch a new one
			// instead of returning the cached token.
			AccountManager.get(context).invalidateAuthToken("com.google", token);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The same properties go with both the success event and the failure event.
		JSONObject params = new JSONObject();
		try {
			params.put("on_launch", launch);
			params.put("account_reminder", reminder);
			params.put("form_type", "google");
		} catch (JSONException e) {
		}
		if (result == 1) {
			Toast.makeText(context, R.string.toast_sign_in_success, Toast.LENGTH_SHORT).show();
			EasyTracker.getTracker().sendEvent("SignIn", "Google", "Success", 0L);
			fragment.analytics.track("Registration Completed", params);
			SyncService.startSyncIfEnabled(context);
			activity.finishWithResult(true, Activity.RESULT_OK);
		} else {
			Toast.makeText(context, R.string.toast_sign_in_error, Toast.LENGTH_SHORT).show();
			EasyTracker.getTracker().sendEvent("SignIn", "Google", "Failure", 0L);
			fragment.analytics.track("Registration Problem", params);
		}
	}
}
