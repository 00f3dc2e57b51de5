/*
 * Wraps the Facebook auth task with a crossfade between the Facebook button and its progress view,
 * before the request and after the result.
 */
package com.lorrebex.signin;

import android.support.v4.app.Fragment;

import com.lorrebex.sync.FacebookAuthTask;
import com.lorrebex.sync.FormType;

class SignInTask extends FacebookAuthTask {
	final SignInFragment fragment;
	
	public SignInTask(SignInFragment f, Fragment parent, FormType formType) {
		super(parent, formType);
		fragment = f;
	}

	@Override
	protected void onPreExecute() {
		fragment.buildCrossfade(fragment.facebookButton, fragment.facebookProgress, true, false).start();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleResult(result);
	}
	
	@Override
	protected void handleResult(Integer result) {
		// Result codes 1 and 20 mark a failed login; any other code, such as 0, does not.
		final boolean loginFailed = result == 1 || result == 20;
		fragment.buildCrossfade(fragment.facebookButton, fragment.facebookProgress, false, loginFailed).start();
		
		super.handleResult(result);
	}
}
