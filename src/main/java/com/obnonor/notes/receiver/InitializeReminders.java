package com.obnonor.notes.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

/**
 * Receiver that starts the service which initializes the reminders.
 */
public class InitializeReminders extends BroadcastReceiver {

	/**
	 * Starts the reminder initialization service; failures to start it are
	 * logged and reported.
	 */
	@Override
	public void onReceive(Context context, Intent broadcastMessage) {
		try {
			// The service is started by its action, within this package. Only SecurityException is caught, so
			// the receiver does not crash when the start is denied; other exceptions propagate.
			context.startService(new Intent("com.snaptic.obnonor.intent.action.INITIALIZE_REMINDERS").setPackage(context.getPackageName()));
		} catch (SecurityException e) {
			Log.e(context.getString(R.string.app_name), "unable to start reminder service", e);
			Crittercism.logHandledException(e);
		}
	}

}
