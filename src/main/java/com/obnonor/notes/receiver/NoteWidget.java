package com.obnonor.notes.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obnonor.notes.Notes;
import com.obnonor.notes.R;

/**
 * {@link AppWidgetProvider} implementation used to insert basic actions that
 * should be readily accessible from the user's home screen.
 */
public class NoteWidget extends AppWidgetProvider {

	/**
	 * One RemoteViews is built and applied to every widget id; an empty id array updates nothing.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Create the Intents for launching the app and the capture actions
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		// All four PendingIntents use request code 0. They stay distinct because their actions
		// differ, and FLAG_CANCEL_CURRENT rebuilds each one on every update.
		Intent main = new Intent(Intent.ACTION_MAIN, null, context, Notes.class).addCategory(Intent.CATEGORY_LAUNCHER);
		// All capture intents carry FROM_WIDGET=true, so the capture screen can tell launches from
		// the widget.
		Intent capText = new Intent("com.lorrebex.nova.Capture.action.TEXT")
				.putExtra("com.lorrebex.nova.Capture.extra.FROM_WIDGET", true);
		Intent capVoice = new Intent("com.lorrebex.nova.Capture.action.VOICE")
				.putExtra("com.lorrebex.nova.Capture.extra.FROM_WIDGET", true);
		Intent capPhoto = new Intent("com.lorrebex.nova.Capture.action.CAMERA")
				.putExtra("com.lorrebex.nova.Capture.extra.FROM_WIDGET", true);

		// Attach on-click actions to the widget's views
		views.setOnClickPendingIntent(R.id.widget_btn_launcher, PendingIntent.getActivity(context, 0, main,
				PendingIntent.FLAG_CANCEL_CURRENT));
		views.setOnClickPendingIntent(R.id.widget_entry,
				PendingIntent.getActivity(context, 0, capText, PendingIntent.FLAG_CANCEL_CURRENT));
		views.setOnClickPendingIntent(R.id.widget_btn_voice,
				PendingIntent.getActivity(context, 0, capVoice, PendingIntent.FLAG_CANCEL_CURRENT));
		views.setOnClickPendingIntent(R.id.widget_btn_camera,
				PendingIntent.getActivity(context, 0, capPhoto, PendingIntent.FLAG_CANCEL_CURRENT));

		for (int i = 0; i < appWidgetIds.length; i++) {
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}
}
