package com.lorrebex.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * Listen for when the device first starts up or when we schedule a new
 * notification service alarm. Schedule the pending intent to check for
 * notifications once per {@link NotificationReceiver#DEFAULT_NOTIFICATION_INTERVAL}
 * milliseconds by default, or less often depending on user preferences.
 * The first notification check is placed at a random point within one interval.
 * 
 */
public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * The intent action we're sending out to check notifications
	 */
	public static final String ACTION_CHECK_NOTIFICATIONS = "com.obnonor.intent.action.CHECK_NOTIFICATIONS";
	
	public static final String ACTION_SET_NOTIFICATION_SCHEDULE = "com.obnonor.intent.action.SET_NOTIFICATION_SCHEDULE";
	
	/**
	 * The key used to store whether we have registered the notification schedule already
	 */
	public static final String KEY_NOTIFICATION_SCHEDULE_SET = "com.obnonor.notes.receiver.NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET";
	
	/**
	 * The number of milliseconds the user is willing to wait between notification checks
	 */
	public static final String KEY_NOTIFICATION_INTERVAL = "com.obnonor.notes.receiver.NotificationReceiver.KEY_NOTIFICATION_INTERVAL";
	
	/**
	 * By default, and at most, check for notifications once per day.
	 */
	public static final long DEFAULT_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 24;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) return;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Without an active network this check is skipped, and the repeating alarm tries again
		// next interval.
		if (ACTION_CHECK_NOTIFICATIONS.equals(intent.getAction()) && cm != null && cm.getActiveNetworkInfo() != null) {
			/* start the service to check notifications */
			context.startService(new Intent(context, NotificationService.class));
		}
		
		// check and see if this is a system startup event or some affirmative user-generated response
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || ACTION_SET_NOTIFICATION_SCHEDULE.equals(intent.getAction())) {
			// The flag below is rewritten every time the alarm is set, including after each boot.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			
			{
				/* schedule the alarm */
				Intent i = new Intent(ACTION_CHECK_NOTIFICATIONS, null, context, NotificationReceiver.class);
				// The action, component and request code are the same each time, so rescheduling
				// replaces the earlier alarm instead of adding a second one.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				long interval = pref.getLong(KEY_NOTIFICATION_INTERVAL, DEFAULT_NOTIFICATION_INTERVAL);
				long millis = System.currentTimeMillis();
				// Stored intervals below one day are raised to one day, so a stored 6 hours
				// becomes 24. The first trigger then lands uniformly within one interval, e.g.
				// nextFloat 0.25 gives 6 hours from now.
				if (interval < DEFAULT_NOTIFICATION_INTERVAL) interval = DEFAULT_NOTIFICATION_INTERVAL;
				
				/* randomize the first trigger by up to one interval */
				long first = millis + (long) (interval * new Random().nextFloat());
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, first, interval, pi);
				
				/* remember that we've set the notification schedule */
				pref.edit().putBoolean(KEY_NOTIFICATION_SCHEDULE_SET, true).commit();
			}
		}
	}
}
