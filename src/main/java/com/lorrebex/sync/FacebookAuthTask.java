package com.lorrebex.sync;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;

import org.json.JSONException;

/**
 * Signs in with a Facebook access token: the notes server answers with the account and its token,
 * which are saved before a sync is tried, as for a Google sign-in.
 */
public class FacebookAuthTask extends ValidateTokenTask {

	public FacebookAuthTask(Fragment parent, FormType formType) {
		super(parent, formType);
		putFormType();
	}

	public FacebookAuthTask(Activity activity) {
		super(activity, FormType.SignIn);
		putFormType();
	}

	private void putFormType() {
		try {
			params.put("form_type", "facebook");
		} catch (JSONException e) {}
	}

	/**
	 * Argument: the Facebook access token. Results as for ValidateTokenTask.
	 */
	@Override
	protected Integer validateToken(String... args) {
		if (context == null || args.length < 1 || args[0] == null) {
			return 0;
		}

		UserAccount response = new UserAccount();
		LorreBexApiClient c = new LorreBexApiClient(context);
		int result = c.loginWithFacebook(args[0], response);
		c.close();

		if (result == 1) {
			result = saveAccount(response, "facebook");
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleResult(result);
	}

	protected void handleResult(Integer result) {
		showResult(result);
	}
}
