/*
 * Runs AccountPrefs.refreshAccountSync on a background thread and passes its integer result on as
 * the task's result.
 */
package com.lorrebex.account;

import android.content.Context;
import android.os.AsyncTask;

public class AccountRefreshTask extends AsyncTask<Void, Void, Integer> {
	protected Context context;
	
	public AccountRefreshTask(Context ctx) {
		context = ctx.getApplicationContext();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return AccountPrefs.refreshAccountSync(context);
	}
}
