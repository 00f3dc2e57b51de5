/*
 * Fetches the purchase quota on a background thread into a fresh SpaceCount through
 * LorreBexApiClient. The fetch runs only while a network connection is up and AccountPrefs reports
 * the account as registered. In every other case the SpaceCount is returned just as constructed,
 * and a failed fetch only logs a warning before it is returned.
 */
package com.lorrebex.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.api.SpaceCount;
import com.obnonor.notes.R;

/**
 * Task that refreshes the purchase info from the server and returns the resulting SpaceCount.
 */
public class PurchaseRefreshTask extends AsyncTask<Void, Void, SpaceCount> {
	protected Context context;

	public PurchaseRefreshTask(Context ctx) {
		context = ctx.getApplicationContext();
	}
	
	@Override
	protected SpaceCount doInBackground(Void... params) {
		SpaceCount sc = new SpaceCount();
		AccountPrefs accountPrefs = AccountPrefs.from(context);
		
		ConnectivityManager conMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so it is checked before
		// isConnected is called.
		if (conMgr != null && conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			if (accountPrefs != null) {
				// avoid API client query if the client isn't registered yet
				if (accountPrefs.isRegistered()) {
					LorreBexApiClient apiClient = new LorreBexApiClient(context);
					apiClient.setAccessToken(accountPrefs.authToken);
					
					int result = apiClient.fetchPurchaseQuota(sc);
					
					switch (result) {
					// Only a result of 1 counts as success; any other code is turned into text by
					// errorMessage for the warning.
					case 1: // success
						break;
					default:
						Log.w(context.getString(R.string.app_name),
								"failed to refresh catch can purchase info: "
								+ LorreBexApiClient.errorMessage(result));
						break;
					}
					
					// The switch never returns, so the client is closed on both the success and
					// failure paths.
					apiClient.close();
				}
			}
		}
		
		return sc;
	}
}
