/*
 * Covers recent activity across the notification service, the activity service started when a note
 * opens, and the loader behind the activity list. Services are not run by Robolectric when
 * started, so each test takes the recorded start intent and runs it with buildIntentService and
 * handleIntent on the test thread. Activity rows are seeded directly into ActivitiesContract, and
 * the note-opening test reuses StarDeleteTest's helpers to create and open a note.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lorrebex.api.RecentActivity;
import com.obnonor.notes.fragment.RecentActivityItem;
import com.obnonor.notes.provider.ActivitiesContract;
import com.obnonor.service.ActivityNotificationService;
import com.obnonor.service.ActivityService;
import com.obnonor.util.RecentActivityLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Recent activity: new activity that sync hands over posts the "new activity" notification,
 * which opens the app. Opening a note by its link marks the note's unread activity read, pending sync
 * so the next sync tells the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {

	@Test
	public void newActivityPostsANotificationThatOpensTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<RecentActivity> activities = new ArrayList<RecentActivity>();
		activities.add(activity("note", "added"));
		activities.add(activity("comment", "added"));
		// The count passed matches the list size, two items here.
		ActivityNotificationService.startNotification(app, activities.size(), activities);
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ActivityNotificationService.class, start).create().handleIntent();

		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.new_activity_notification);
		assertNotNull(shown);
		// Only the package of the content intent's target component is checked, not which screen
		// opens.
		assertEquals(app.getPackageName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getPackageName());
	}

	@Test
	public void openingANoteMarksItsActivityRead() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri note = StarDeleteTest.newNote("Call the plumber");
		ContentValues row = new ContentValues();
		row.put("type", "note");
		row.put("action", "added");
		// An unread row tied to the note's id; opening that note is expected to set read and
		// pending_sync to 1.
		row.put("read", 0);
		row.put("note_id", ContentUris.parseId(note));
		Uri activity = app.getContentResolver().insert(ActivitiesContract.ACTIVITIES_URI, row);

		StarDeleteTest.open(note);
		Intent started = shadowOf(app).getNextStartedService();
		// Opening a note can start other services first, so started intents are skipped until the
		// ActivityService one; null means it was never started, which fails the assertion below.
		while (started != null && !ActivityService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		Robolectric.buildIntentService(ActivityService.class, started).create().handleIntent();
		try (Cursor c = app.getContentResolver().query(activity, new String[] { "read", "pending_sync" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
			assertEquals(1, c.getInt(1));
		}
	}

	@Test
	public void activityAMonthApartListsNewestFirst() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Thirty days in milliseconds. Note 1 gets this older time and note 2 the current one,
		// inserted oldest first, so newest-first order in the result has to come from the loader.
		long monthAgo = now - 30L * 24 * 60 * 60 * 1000;
		for (long[] noteAndTime : new long[][] { { 1, monthAgo }, { 2, now } }) {
			ContentValues row = new ContentValues();
			row.put("type", "comment");
			row.put("action", "added");
			row.put("read", 0);
			row.put("note_id", noteAndTime[0]);
			row.put("activity_at", noteAndTime[1]);
			app.getContentResolver().insert(ActivitiesContract.ACTIVITIES_URI, row);
		}
		// The list is raw and cast per item, so each element is expected to be a
		// RecentActivityItem whose timestamp is the row's activity_at.
		ArrayList items = new RecentActivityLoader(app, false).loadActivities();
		assertEquals(2, items.size());
		assertEquals(now, ((RecentActivityItem) items.get(0)).timestamp);
		assertEquals(monthAgo, ((RecentActivityItem) items.get(1)).timestamp);
	}

	private static RecentActivity activity(String type, String action) {
		// Only type and action are set; every other field of the RecentActivity keeps its default.
		RecentActivity a = new RecentActivity();
		a.type = type;
		a.action = action;
		return a;
	}
}
