/*
 * Runs a passcode reset off the UI thread with two string parameters. It first gets a login ticket
 * from the API client, then registers an account with the two strings and that ticket.
 * onPreExecute swaps the go button for a progress view, and applyResult swaps them back.
 * applyResult then maps the result code to a header message, or, on 1, wipes the stored passcode
 * settings and unlocks the fragment. The fragment's passwordTask is cleared at the end in every
 * case.
 */
package com.lorrebex.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.lorrebex.api.LorreBexApiClient;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.PreferenceUtils;

class PasscodeResetTask extends AsyncTask<String, Void, Integer> {

	final PasscodeFragment	fragment;

	private Context			appContext;

	public PasscodeResetTask(PasscodeFragment fragment, Context context) {
		this.fragment = fragment;
		// The application context outlives the fragment's activity, so the background work and the
		// toast do not hold on to the activity.
		appContext = context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		if (fragment.getView() != null) {
			fragment.getView().findViewById(R.id.go).setVisibility(View.INVISIBLE);
			fragment.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Integer doInBackground(String... params) {
		return resetPasscode(params);
	}

	protected Integer resetPasscode(String... params) {
		// Starts at 0. A call without exactly two params therefore returns 0, which applyResult
		// shows as the generic error.
		int result = 0;
		LorreBexApiClient client = new LorreBexApiClient(appContext);
		if (params.length == 2) {
			StringBuffer ticketBuffer = new StringBuffer();
			result = client.getLoginTicket(ticketBuffer);
			// 1 means success for each API call. Any other code is returned at once, after closing
			// the client.
			if (result != 1) {
				client.close();
				return result;
			}
			StringBuffer authenticationTokenBuffer = new StringBuffer();
			result = client.registerAccount(params[0], params[1], null, "YOUR_CLIENT_ID",
					ticketBuffer.toString(), false, authenticationTokenBuffer);
			if (result != 1) {
				client.close();
				return result;
			}
		}
		client.close();
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		applyResult(result);
	}

	protected void applyResult(Integer result) {
		super.onPostExecute(result);
		if (fragment.getView() != null) {
			fragment.getView().findViewById(R.id.go).setVisibility(View.VISIBLE);
			fragment.getView().findViewById(R.id.progress).setVisibility(View.INVISIBLE);
		}
		// Worked cases: 1 resets and unlocks. 2, 8 or 17 show the incorrect-password header. Any
		// other code, including 0 from bad params, shows the generic error.
		switch (result.intValue()) {
			case 1:
				Toast.makeText(appContext, R.string.passcode_reset, Toast.LENGTH_LONG)
						.show();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				SharedPreferences.Editor edit = prefs.edit();
				// Removing these three keys and turning the use-passcode flag off disables
				// passcode protection before the fragment unlocks.
				edit.remove("noteprefs_passcode");
				edit.remove("noteprefs_passcode_timestamp_second");
				edit.remove("noteprefs_passcode_tries");
				edit.putBoolean(NotePreferencesController.KEY_USE_PASSCODE, false);
				PreferenceUtils.commitEditor(edit);
				fragment.finishUnlock();
				break;
			case 2:
			case 8:
			case 17:
				fragment.mHeader.setText(R.string.passcode_password_incorrect);
				break;
			default:
				fragment.mHeader.setText(R.string.passcode_password_error);
				break;
		}
		fragment.passwordTask = null;
	}
}
