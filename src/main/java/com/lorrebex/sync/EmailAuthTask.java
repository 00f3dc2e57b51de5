package com.lorrebex.sync;

import android.support.v4.app.Fragment;

import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.UserAccount;

import org.json.JSONException;

/**
 * Email sign-up or sign-in against the notes server: login ticket, then account creation (sign-up)
 * or password login (sign-in), then the access token and the account info. The account is saved
 * and a sync tried, as for a Google sign-in.
 */
public class EmailAuthTask extends ValidateTokenTask {

	public EmailAuthTask(Fragment parent, FormType formType) {
		super(parent, formType);
		try {
			params.put("form_type", "email");
		} catch (JSONException e) {}
	}

	/**
	 * Arguments: email, password and name (the name may be null). Results as for ValidateTokenTask;
	 * a failed step gives that step's result.
	 */
	@Override
	protected Integer validateToken(String... args) {
		if (context == null || args.length < 2 || args[0] == null || args[1] == null) {
			return 0;
		}
		String name = args.length > 2 ? args[2] : null;

		LorreBexApiClient c = new LorreBexApiClient(context);
		UserAccount response = new UserAccount();
		int result;
		try {
			StringBuffer ticket = new StringBuffer();
			result = c.getLoginTicket(ticket);
			if (result != 1) return result;

			StringBuffer authCode = new StringBuffer();
			result = c.registerAccount(args[0], args[1], name, "YOUR_CLIENT_ID", ticket.toString(),
					mode == FormType.SignUp, authCode);
			if (result != 1) return result;

			StringBuffer token = new StringBuffer();
			result = c.fetchAccessToken(authCode.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
			if (result != 1) return result;

			c.setAccessToken(token.toString());
			result = c.getAccountInfo(null, null, response);
		} finally {
			c.close();
		}

		if (result == 1) {
			result = saveAccount(response, "snaptic");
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
