/*
 * Fetches all invites of the registered account on a background thread, page by page, and collects
 * them into invites; onPostExecute then logs them on the main thread. Nothing is fetched when
 * AccountPrefs reports no registration. Each page needs a new getInvites call with a growing
 * offset until a page of fewer than 100 arrives or a call fails. Debug output and timing both
 * depend on a preference read once in the constructor.
 */
package com.lorrebex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;

import java.util.ArrayList;
import java.util.List;

public class InviteSyncTask extends AsyncTask<Void, Void, Void> {

	protected Context context = null;
	protected AccountPrefs session = null;
	protected int fetchCount = -1;
	
	private boolean debugLogging = false;
	
	/**
	 * Filled on the background thread by fetchInvites and read afterwards by logInvites, so it
	 * holds every page received before a stop or failure.
	 */
	protected List<Invite> invites = new ArrayList<Invite>();
	
	public InviteSyncTask(Context context) {
		super();
		// Keeping the application context means the task holds no reference to the caller's own
		// Context while it runs.
		this.context = context.getApplicationContext();
		this.session = AccountPrefs.from(this.context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Read once here, so changing the preference later does not affect a task already created.
		debugLogging = preferences.getBoolean("preferences_debug_logcat_sync", false);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return fetchInvites(params);
	}
	
	/**
	 * Returns null on every path; the outcome is reported only through invites and the log.
	 */
	protected Void fetchInvites(Void...params) {
		
		// do not try to sync if there is no session
		if (session.isRegistered()){
			
			logDebug("retrieving invites");
			
			LorreBexApiClient client = new LorreBexApiClient(context);
			client.setAccessToken(session.authToken);
			// Reused for each page; it is cleared before the next call so it holds only the latest
			// page.
			List<Invite> inv = new ArrayList<Invite>();
			int offset = 0;
			// fetch invites in pages of 100 until a short page arrives
			while (true) {
				int result;
				long start = clockMillis();
				result = client.getInvites(offset, 100, inv);
				// clockMillis returns 0 when debug logging is off, so duration is then 0 and the
				// clock is never read.
				long finish = clockMillis();
				long duration = (finish - start);
				
				// Any result other than 1 ends the sync; invites from earlier pages stay in
				// invites and are still logged by onPostExecute.
				if (result != 1) {
					logError("failed to retrieve invites from the server (" + LorreBexApiClient.errorMessage(result) + ")");
					client.close();
					return null;
				} else {
					if (inv.size() == 0) {
						logDebug("no invites recorded for this account");
						break;
					} else {
						logDebug("received " + inv.size() + " invites from the server in " + duration + "ms");
						
						for (Invite invite : inv){
							invites.add(invite);
						}
						
						// A short page ends paging: with 250 invites the offsets are 0, 100 and
						// 200, and the third page of 50 stops the loop. With exactly 200 a third
						// call at offset 200 returns nothing and the empty-page branch stops it.
						if (inv.size() < 100) {
							break;
						} else {
							offset += inv.size();
							inv.clear();
						}
					}
				}
			}
			client.close();

		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		finishSync(result);
	}
	
	protected void finishSync(Void result) {
		logInvites();
	}
	
	protected void logInvites() {
		if (debugLogging) {
			for (Invite invite : invites) {
				// Only email invites are logged; a non-null streamApiId marks an invite to a
				// space, otherwise it is an invite to the app itself.
				if ( invite != null && "email".equals(invite.type)) {
					if (invite.streamApiId != null) {
						if (invite.claimed) {
							Log.d("CatchSync", "\"" + invite.email + "\" claimed invite to space [" + invite.streamApiId + "]");
						} else {
							// Unclaimed invites are logged only when not deleted on the server,
							// meaning serverDeletedAt is null or "0".
							if (invite.serverDeletedAt == null || "0".equals(invite.serverDeletedAt)) {
								Log.d("CatchSync", "pending invite to space [" + invite.streamApiId + "] for email \"" + invite.email + "\"");
							}
						}
					} else {
						if (invite.claimed) {
							Log.d("CatchSync", "\"" + invite.email + "\" claimed invite to Catch resulting in " + invite.giftedStreams + " gifted spaces");
						} else {
							if (invite.serverDeletedAt == null || "0".equals(invite.serverDeletedAt)) {
								Log.d("CatchSync", "pending invite to Catch for email \"" + invite.email + "\"");
							}
						}
					}
				}
			}
		}
	}
	
	protected void logDebug(String message) {
		if (debugLogging) {
			Log.d("CatchSync", message);
		}
	}
	
	protected void logError(String message) {
		// Errors go to the log whether or not debug logging is on.
		Log.e("CatchSync", message);
	}
	
	protected long clockMillis() {
		return debugLogging ? System.currentTimeMillis() : 0;
	}
}
