/*
 * Sets up and handles a repeating once-a-day alarm. A DO_DAILY broadcast starts DailyService. A
 * boot-completed or SET_DAILY_SCHEDULE broadcast registers an alarm that sends DO_DAILY back to
 * this same receiver, so scheduling and handling loop through one class. After scheduling, it
 * writes a true flag to the default shared preferences.
 */
package com.obnonor.notes.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnonor.service.DailyService;

import java.util.Random;

public class DailyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // If either the context or the intent is null, the broadcast is ignored, since both are
        // needed for the action checks below.
        if (context != null && intent != null) {

            // scheduled alarm fired so kick off the service
            if ("com.obnonor.intent.action.DO_DAILY".equals(intent.getAction())) {
                context.startService(new Intent(context, DailyService.class));
            }

            // reboot or scheduling a pending alarm
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                    "com.obnonor.intent.action.SET_DAILY_SCHEDULE".equals(intent.getAction())) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // daily alarm
                final int flags = PendingIntent.FLAG_CANCEL_CURRENT;

                // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before making a
                // new one, so an alarm registered with the old one stops delivering and repeated
                // broadcasts replace the schedule rather than adding to it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent("com.obnonor.intent.action.DO_DAILY", null, context, DailyReceiver.class),
                        flags);

                // 86400 * 1000 = 86,400,000 ms, one day; the product fits in int before it widens
                // to long.
                final long interval = 86400 * 1000;

                // start 0 - 24 hours from now
                long firstTickTime = System.currentTimeMillis() + (long) (new Random().nextFloat() * interval);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // RTC_WAKEUP uses wall-clock time and wakes the device; nextFloat is in [0, 1), so
                // a draw of 0.25 gives a first fire at now + 21,600,000 ms (6 hours), then every
                // 24 hours.
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstTickTime, interval, pendingIntent);


                // set the schedule flag
                prefs.edit()
                        .putBoolean("com.obnonor.notes.receiver.NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET", true)
                        .commit();
            }
        }
    }
}
