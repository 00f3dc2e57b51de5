package com.obnonor.notes.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obnonor.notes.R;
import com.obnonor.notes.SignIn;

/**
 * Gets an OAuth token for a Google account from the AccountManager (execute(account name,
 * scope)). With the token it signs in through LoginGoogleTask; when the user must first grant
 * access, the grant screen is started for result 4, which SignInFragment handles.
 */
class AuthGoogleTask extends AsyncTask<String, Void, Bundle> {
	final SignInFragment fragment;
	final SignIn activity;
	private final Context context;
	private String account;
	private String scope;

	AuthGoogleTask(SignInFragment fragment, SignIn activity) {
		this.fragment = fragment;
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	@Override
	protected Bundle doInBackground(String... params) {
		account = params[0];
		scope = params[1];
		try {
			return AccountManager.get(context).getAuthToken(new Account(account, "com.google"), scope, null,
					false, null, null).getResult();
		} catch (Exception e) {
			Log.w(context.getString(R.string.app_name), "no Google token for " + account, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bundle result) {
		if (result == null) {
			Toast.makeText(context, R.string.toast_sign_in_error, Toast.LENGTH_SHORT).show();
		} else if (result.containsKey(AccountManager.KEY_INTENT)) {
			fragment.pendingAuthAccount = account;
			fragment.startActivityForResult((Intent) result.getParcelable(AccountManager.KEY_INTENT), 4);
		} else {
			Intent extras = activity.getIntent();
			new LoginGoogleTask(fragment, activity,
					extras.getBooleanExtra("com.obnonor.notes.SignIn.extra.ON_LAUNCH", false),
					extras.getBooleanExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", false))
					.execute(result.getString(AccountManager.KEY_AUTHTOKEN), scope);
		}
	}
}
