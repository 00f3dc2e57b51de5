/*
 * Handles Google Cloud Messaging callbacks for device sync. The registration id is passed to
 * DeviceRegistration. On unregistration it is removed only if GCMRegistrar reports it was
 * registered on the server. A message carrying a "need_sync" extra starts SyncService with a push
 * action, but only when sync is enabled, an account is registered and the network allows it.
 * Deleted messages and errors are only logged, and only when sync debug logging is on.
 */
package com.obnonor.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.sync.DeviceRegistration;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives Google Cloud Message callbacks and performs actions accordingly. 
 */
public class GCMIntentService extends GCMBaseIntentService {

	private boolean debugEnabled = false;
	
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    
    private void logDebug(String message) {
        if(debugEnabled) {
            Log.d("CatchSync", message);
        }    	
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Read once per service instance, so turning the sync logging preference on or off takes
		// effect when the service is next created.
		debugEnabled = PreferenceManager.getDefaultSharedPreferences(this).
				getBoolean("preferences_debug_logcat_sync", false);
    }

	@Override
	protected void onRegistered(Context context, String registrationId) {
		if(context != null) {
			logDebug("registered with GCM: " + registrationId);
			DeviceRegistration.registerDevice(context, registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Without a server-side registration there is nothing to remove, so the callback is only
		// logged.
		if(GCMRegistrar.isRegisteredOnServer(context)) {
			logDebug("unregistered from GCM");
			DeviceRegistration.unregisterDevice(context, registrationId);
		} else {
			logDebug("ignoring GCM unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if(context != null && intent != null && intent.hasExtra("need_sync")) {
			ConnectivityManager cm = (ConnectivityManager) 
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean loggedIn = AccountPrefs.from(context).isRegistered();
			// Sync enabled defaults to true and the policy defaults to "any". With "any", any
			// connected network is enough. With any other stored policy, the active network must
			// be Wi-Fi, so a mobile connection skips the sync.
			if(prefs != null && prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true) &&
					loggedIn && cm != null && cm.getActiveNetworkInfo() != null &&
					cm.getActiveNetworkInfo().isConnected() &&
					("any".equals(prefs.getString(
							NotePreferencesController.KEY_SYNC_POLICY, "any")) ||
							cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
				// only sync if enabled, logged in and connected; the sync policy
				// controls whether to only sync over Wi-Fi
				Intent syncIntent = new Intent("com.obnonor.intent.action.SYNC_PUSH", null, context, SyncService.class);
				SyncService.startSyncService(context, syncIntent);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		logDebug("received GCM deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		logDebug("received GCM error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logDebug("received GCM recoverable error: " + errorId);
		// The base class decides whether the registration is retried; this override only logs
		// first.
		return super.onRecoverableError(context, errorId);
	}

}
