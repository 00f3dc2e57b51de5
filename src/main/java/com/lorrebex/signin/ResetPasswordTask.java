/*
 * Wraps the token-validation task with a crossfade on the Google button and its progress view,
 * started before the request and again with the outcome.
 */
package com.lorrebex.signin;

import android.support.v4.app.Fragment;

import com.lorrebex.sync.FormType;
import com.lorrebex.sync.ValidateTokenTask;

class ResetPasswordTask extends ValidateTokenTask {
	final SignInFragment fragment;
	
	public ResetPasswordTask(SignInFragment f, Fragment parentFragment,
			FormType formType) {
		super(parentFragment, formType);
		fragment = f;
	}

	@Override
	protected void onPreExecute() {
		fragment.buildCrossfade(fragment.googleButton, fragment.googleProgress, true, false).start();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}
	
	@Override
	protected void showResult(Integer result) {
		// Only result codes 1 and 20 count as failure; 0, for instance, gives false.
		final boolean loginFailed = result == 1 || result == 20;
		fragment.buildCrossfade(fragment.googleButton, fragment.googleProgress, false, loginFailed).start();
		
		super.showResult(result);
	}
}
