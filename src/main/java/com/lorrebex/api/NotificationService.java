/*
 * Runs one notification check per received intent on the IntentService worker thread: builds an
 * API client, attaches the stored auth token only for a signed-in account, asks the client to
 * check notifications, then closes it.
 */
package com.lorrebex.api;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorrebex.account.CatchAccountPrefs;
import com.obnonor.notes.R;

/**
 * Asks Catch to check for notifications for the current user.
 * 
 * @see CatchNotification
 *
 */
public class NotificationService extends IntentService {
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CatchAccountPrefs account = CatchAccountPrefs.getInstance(getApplicationContext());
		LorreBexApiClient c = new LorreBexApiClient(getApplicationContext());
		
		if (account.isSignedIn()) {
			c.setAccessToken(account.authToken);
		}
		
		try {
			// Any exception is only logged, so the close below still runs.
			c.checkNotifications(account.isSignedIn(), account.accountLevel);
		} catch (Exception ex) {
			/* something went wrong; abort */
			Log.e(getString(R.string.app_name), "caught an exception loading notifications", ex);
		}
		c.close();
		
		stopSelf();
	}
}
