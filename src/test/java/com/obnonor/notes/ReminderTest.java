package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.receiver.InitializeReminders;
import com.obnonor.service.ReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Reminders: a note saved with a reminder arms an alarm for it that goes to the reminder
 * receiver with the note, after a reboot the alarm is armed again, and when it goes off a
 * notification with the note's text opens the note. Another app's add-reminder intent with text and
 * autosave is saved at once as a note with that text and a reminder, and the capture closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void reminderIsArmedReArmedAfterBootAndNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long at = System.currentTimeMillis() + 3600000L;
		ContentValues values = new ContentValues();
		values.put("text", "Dentist");
		values.put("reminder", at);
		Uri note = app.getContentResolver().insert(NotesContract.NOTES_URI, values);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(note, fires.getData());
		assertEquals("com.obnonor.notes.receiver.ReminderHandler", fires.getComponent().getClassName());

		// a reboot drops the alarm; the boot receiver has the reminders armed again
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		new InitializeReminders().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.buildIntentService(ReminderService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		ShadowAlarmManager.ScheduledAlarm again = alarms.peekNextScheduledAlarm();
		assertEquals(at, again.getTriggerAtMs());
		assertEquals(note, shadowOf(again.operation).getSavedIntent().getData());

		// the alarm goes off: a notification with the note's text that opens the note
		again.operation.send();
		ShadowLooper.idleMainLooper();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Dentist", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(note, opens.getData());
		assertEquals("com.obnonor.notes.Notes", app.getPackageManager().resolveActivity(
				opens.setDataAndType(note, app.getContentResolver().getType(note)), 0).activityInfo.name);
	}

	@Test
	public void addReminderIntentWithAutosaveSavesTheTextWithAReminder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent add = new Intent("com.lorrebex.intent.action.ADD_REMINDER").putExtra(Intent.EXTRA_TEXT, "Water the plants")
				.putExtra("com.lorrebex.intent.extra.AUTOSAVE", true);
		String handler = app.getPackageManager().resolveActivity(add, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		Activity capture = Robolectric.buildActivity(Capture.class, add.setClassName(app, handler)).setup().get();
		for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(capture.isFinishing());
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI, new String[] { "text", "reminder" },
				null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Water the plants", c.getString(0));
			assertTrue(c.getLong(1) > 0);
		}
	}
}
