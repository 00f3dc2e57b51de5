package com.obnonor.notes.preferences;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.Session;

/**
 * Closes the cached Facebook session, if one is open, and clears its token.
 */
public class ClearFacebookSessionTask extends AsyncTask<Void, Void, Void> {

	private Context appContext;
	
	public ClearFacebookSessionTask(Context ctx) {
		// Keeps only the application context, so the task never holds the calling activity.
		appContext = ctx.getApplicationContext();
	}
	
	protected Void doInBackground(Void... params) {
		// Runs off the main thread. A null or closed session leaves nothing to clear.
		Session s = Session.openActiveSessionFromCache(appContext);
		if(null != s && s.isOpened()) {
			s.closeAndClearTokenInformation();
		}
		return null;
	}
}
