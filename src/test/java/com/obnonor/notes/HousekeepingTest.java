package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.obnonor.notes.receiver.CacheHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Background housekeeping: at boot the cache cleaner removes cache files older than a day
 * and arms itself to run again every week.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void bootCleansOldCacheFilesAndArmsTheWeeklyClean() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File old = cacheFile(app, "old", 2 * DAY);
		File fresh = cacheFile(app, "fresh", 0);

		// the system hands boot to each receiver that asks for it; this is the cache cleaner's share
		new CacheHandler().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertFalse(old.exists());
		assertTrue(fresh.exists());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(7 * DAY, alarm.getIntervalMs());
		fresh.setLastModified(System.currentTimeMillis() - 2 * DAY);
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertFalse(fresh.exists());
	}

	private static File cacheFile(Context context, String name, long age) throws Exception {
		File file = new File(context.getCacheDir(), name);
		assertTrue(file.createNewFile());
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}
}
