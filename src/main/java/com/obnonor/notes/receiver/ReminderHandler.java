/*
 * Reads a note's text from the content URI carried in the broadcast's data and posts a
 * high-priority reminder notification that opens that URI when tapped. The text is split into
 * title, summary and, when no picture is shown, expanded text. On Jelly Bean and later, a media
 * bitmap found by the note's id switches the notification to a big-picture style; otherwise
 * big-text style is used. Ringtone, insistent repeat and vibration come from the default shared
 * preferences.
 */
package com.obnonor.notes.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.NoteTextUtils;

/**
 * Receiver that shows a notification for a due note reminder.
 */
public class ReminderHandler extends BroadcastReceiver {

	/**
	 * Android reads this as alternating off and on durations in milliseconds, starting with the
	 * delay before the first vibration; it is applied only when the vibrate preference is set.
	 */
	private static final long[] VIBRATE_PATTERN = { 500, 700, 133, 134, 133, 134, 133, 133, 7500 };
	private static final String[] PROJECTION = { "text" };

	@Override
	public void onReceive(Context context, Intent intent) {
		// check basics for runtime errors
		if (context == null || intent == null || intent.getData() == null) {
			return;
		}
		Uri n = intent.getData();
		Cursor c = context.getContentResolver().query(n, PROJECTION, null, null, null);
		// Stays empty when the query returns no cursor or no row, so the split and the
		// notification still go ahead with empty text.
		String s = "";
		if (c != null) {
			if (c.moveToFirst()) {
				s = c.getString(c.getColumnIndex("text"));
			}
			c.close();
		}
		StringBuffer title = new StringBuffer();
		StringBuffer summary = new StringBuffer();
		StringBuffer expanded = null;
		Bitmap image = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The note id is the URI's trailing numeric segment and is used to look up an attached
			// picture.
			long noteId = ContentUris.parseId(n);
			image = BitmapUtils.loadMediaById(context, noteId);
			// The expanded buffer is created only when there is no picture, because the
			// big-picture style shows the picture instead of longer text.
			if (image == null) {
				expanded = new StringBuffer();
				NoteTextUtils.splitReminderText(context, s, title, summary, expanded);
			} else {
				NoteTextUtils.splitReminderText(context, s, title, summary, null);
			}
		} else {
			NoteTextUtils.splitReminderText(context, s, title, summary, null);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ringtoneUri = prefs.getString(NotePreferencesController.KEY_REMINDER_RINGTONE,
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		boolean insistent = prefs.getBoolean(NotePreferencesController.KEY_REMINDER_INSISTENT, false);
		boolean vibrate = prefs.getBoolean(NotePreferencesController.KEY_REMINDER_VIBRATE, false);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(Intent.ACTION_VIEW, n), PendingIntent.FLAG_CANCEL_CURRENT);
		// Falls back to the system default notification sound when the stored value is null.
		Uri ringtone = (ringtoneUri != null) ? Uri.parse(ringtoneUri) : Settings.System.DEFAULT_NOTIFICATION_URI;

		NotificationCompat.Style style = null;

		if (image != null) {
			style = new NotificationCompat.BigPictureStyle().setBigContentTitle(title).bigPicture(image)
					.setSummaryText(context.getString(R.string.reminder_notification_tickertext));
		} else {
			style = new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(expanded)
					.setSummaryText(context.getString(R.string.reminder_notification_tickertext));
		}

		Notification nn = new NotificationCompat.Builder(context).setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_stat_reminder)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_note_reminder))
				.setTicker(context.getString(R.string.reminder_notification_tickertext)).setContentTitle(title)
				.setContentText(summary).setStyle(style).setContentIntent(contentIntent).setAutoCancel(true)
				.setSound(ringtone)
				.setLights(context.getResources().getColor(R.color.notification_led_reminder), 1000, 1000)
				.setVibrate(vibrate ? VIBRATE_PATTERN : null).setPriority(Notification.PRIORITY_HIGH).build();

		// Makes the sound repeat until the user opens or dismisses the notification.
		if (insistent) {
			nn.flags |= Notification.FLAG_INSISTENT;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id comes from the current time, truncated to int, plus a fixed offset, so successive
		// reminders get different ids and do not replace each other.
		nm.notify(((int) System.currentTimeMillis()) + 2131231244, nn);
	}
}
