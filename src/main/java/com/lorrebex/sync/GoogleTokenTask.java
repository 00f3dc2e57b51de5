package com.lorrebex.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.obnonor.notes.R;

/**
 * Asks the account manager for a Google token of the chosen account and passes it on to a
 * ValidateTokenTask. When the user must first grant access, the account manager's screen is
 * started with request code 2 and the fragment carries on from its result. A failure shows an
 * error dialog.
 */
public class GoogleTokenTask extends AsyncTask<String, Void, Object> {
	protected Fragment fragment;
	protected FormType formType;
	protected AccountProvider accountProvider;
	protected Dialog errorDialog;
	protected Context context;

	public GoogleTokenTask(Fragment fragment, FormType formType, AccountProvider accountProvider) {
		this.fragment = fragment;
		this.formType = formType;
		this.accountProvider = accountProvider;
		if (fragment.getActivity() != null) {
			context = fragment.getActivity().getApplicationContext();
			errorDialog = new AlertDialog.Builder(fragment.getActivity())
					.setMessage(R.string.toast_sign_in_error)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
	}

	/**
	 * Arguments: the account name and the token type (SyncHelper.GOOGLE_SCOPE). Gives the token or
	 * null.
	 */
	@Override
	protected Object doInBackground(String... args) {
		if (context == null || args.length < 2 || args[0] == null) {
			return null;
		}
		Account account = null;
		for (Account a : accountProvider.getAccounts()) {
			if (args[0].equals(a.name)) {
				account = a;
			}
		}
		if (account == null) {
			return null;
		}
		try {
			Bundle result = AccountManager.get(context).getAuthToken(account, args[1], null, false, null, null).getResult();
			if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				return result.getString(AccountManager.KEY_AUTHTOKEN);
			}
			if (result.containsKey(AccountManager.KEY_INTENT) && fragment.getActivity() != null) {
				// the user must grant access first; no error to show for this token
				accountProvider.selectAccount(account.name);
				errorDialog = null;
				fragment.getActivity().runOnUiThread(new AccessRequestRunnable(fragment,
						(Intent) result.getParcelable(AccountManager.KEY_INTENT)));
			}
		} catch (Exception e) {
			Log.e(context.getString(R.string.app_name), "caught an exception getting a Google token", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object token) {
		onTokenResult((String) token);
	}

	protected void onTokenResult(String token) {
		if (token != null) {
			new ValidateTokenTask(fragment, formType).execute(token);
		} else if (errorDialog != null) {
			errorDialog.show();
		}
	}
}
