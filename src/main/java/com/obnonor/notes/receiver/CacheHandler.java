package com.obnonor.notes.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnonor.util.FileUtils;

/**
 * BroadcastReceiver that triggers application caches to be removed.
 */
public class CacheHandler extends BroadcastReceiver {

	/**
	 * Because this receiver can be enabled to receive boot-complete intents, we
	 * will need to re-enable the "clean caches" intent again every time we get
	 * a boot message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null && intent != null) {
			// Caches are cleared on every broadcast, boot included. CLEAN_ALL defaults to false
			// when the extra is missing.
			boolean cleanAll = intent.getBooleanExtra("com.obnonor.intent.extra.CLEAN_ALL", false);
			FileUtils.clearCaches(context, cleanAll);
			if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
				// trigger cache to be cleaned on alarm every 7 days
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent startReceiver = new Intent(context, CacheHandler.class);
				startReceiver.setAction("com.obnonor.intent.action.CLEAN_CACHES");
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, startReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
				// 604800000 ms = 7 × 24 × 3600 × 1000, one week. The first run comes a week after
				// boot, then about weekly; the alarm is inexact.
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 604800000L,
						604800000L, pi);
			}
		}
	}

}
