package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorrebex.api.RecentActivity;
import com.obnonor.service.ActivityNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Recent activity (job 17): new activity that sync hands over posts the "new activity" notification,
 * which opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentActivityTest {

	@Test
	public void newActivityPostsANotificationThatOpensTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<RecentActivity> activities = new ArrayList<RecentActivity>();
		activities.add(activity("note", "added"));
		activities.add(activity("comment", "added"));
		ActivityNotificationService.startNotification(app, activities.size(), activities);
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ActivityNotificationService.class, start).create().handleIntent();

		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.new_activity_notification);
		assertNotNull(shown);
		assertEquals(app.getPackageName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getPackageName());
	}

	private static RecentActivity activity(String type, String action) {
		RecentActivity a = new RecentActivity();
		a.type = type;
		a.action = action;
		return a;
	}
}
