/*
 * Handles two broadcasts, both reading the default shared preferences. The auto-sync action, sent
 * by the repeating alarm this receiver arms, starts the sync service unless sync has been
 * disabled; sync counts as enabled when the setting is absent. Boot completion clears the stored
 * syncing flag, re-arms that alarm from the user's interval and refreshes the push registration.
 */
package com.obnonor.notes.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.PreferenceUtils;

/**
 * Internal handler used to handle scheduled catch sync operations.
 */
public class SyncHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (context == null || intent == null) {
			return;
		}
		if (("com.obnonor.intent.action.AUTO_SYNC".equals(intent.getAction()))) {
			if (prefs.getBoolean(NotePreferencesController.KEY_SYNC_ENABLED, true)) {
				Log.i("CatchSync", "initiating scheduled sync");
				SyncService.startSyncService(context, new Intent("com.obnonor.intent.action.SYNC_SCHEDULED",
						null, context, SyncService.class));
			}
		} else if (("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))) {
			// because we're starting up we can safely clear this setting
			PreferenceUtils.putBooleanPreference(prefs, "sync_service_syncing", false);
			// Schedule the repeating sync alarm based on the user's set
			// sync interval
			long syncInterval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString(
					NotePreferencesController.KEY_SYNC_INTERVAL, "0"));

			// The interval preference is a string of milliseconds, for example "3600000" arms an
			// hourly alarm whose first run comes one interval after boot.
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// FLAG_CANCEL_CURRENT cancels any matching earlier pending intent, so a stale alarm
			// target is dropped even when no new alarm is set.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
					"com.obnonor.intent.action.AUTO_SYNC", null, context, SyncHandler.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			// The default "0", or any value that is not positive, leaves auto-sync unscheduled.
			if (syncInterval > 0) {
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + syncInterval,
						syncInterval, pi);
			}
			// Runs on every boot whatever the sync interval.
			NotesApplication.updateGcmRegistration(context);
		}
	}

}
