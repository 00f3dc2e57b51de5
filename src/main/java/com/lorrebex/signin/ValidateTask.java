/*
 * Fetches a Google token and, when one arrives, hands it to a new ResetPasswordTask; a null token
 * shows the inherited error dialog if one exists.
 */
package com.lorrebex.signin;

import android.support.v4.app.Fragment;

import com.lorrebex.sync.AccountProvider;
import com.lorrebex.sync.FormType;
import com.lorrebex.sync.GoogleTokenTask;

class ValidateTask extends GoogleTokenTask {
	final SignInFragment fragment;

	public ValidateTask(SignInFragment f, Fragment fragment,
			FormType formType,
			AccountProvider accountProvider) {
		super(fragment, formType, accountProvider);
		this.fragment = f;
	}

	@Override
	protected void onPostExecute(Object token) {
		// The result must be a String or null; any other type fails this cast.
		onTokenResult((String)token);
	}

	@Override
	protected void onTokenResult(String token) {
		if (token != null) {
			new ResetPasswordTask(fragment, fragment, formType).execute(token);
		} else {
			if (errorDialog != null)
				errorDialog.show();
		}
	}
}
