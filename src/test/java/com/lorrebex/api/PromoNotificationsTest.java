/*
 * Covers the app's side of promo notices. The first test stores a JSON array built by notice()
 * with CatchNotification.storeNotifications, reads the notice to show with getActiveNotification,
 * and changes its state with setNotificationState. After each change it waits in awaitState,
 * because reading the next active notice too early could still see the old state. The second test
 * starts its own server, sends the check broadcast, and then runs the service that Robolectric
 * only recorded as started.
 */
package com.lorrebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obnonor.localserver.NotesServer;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.Notifications;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The server's promo notifications as the app keeps them (the blob and the notifications
 * provider's state rows): only one inside its live window and not yet dismissed or clicked is
 * shown, and a notice sent again keeps the state it had; a notice published on the local server
 * reaches the app through the notification check (the alarm's broadcast to NotificationReceiver,
 * which starts NotificationService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PromoNotificationsTest {

	@Test
	public void onlyALiveUnclickedNoticeIsShownAndItsStateSurvivesAResend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Five entries: one whose stop time is past, one whose start is still ahead, one with only
		// an id, one whose window encloses now, and one with no stop time. Only the last two are
		// candidates.
		JSONArray fromServer = new JSONArray()
				.put(notice("ended", "2001-01-01T00:00:00.000Z", "2002-01-01T00:00:00.000Z"))
				.put(notice("later", "2037-06-01T00:00:00.000Z", null))
				.put(new JSONObject().put("id", "broken"))
				.put(notice("live", "2001-01-01T00:00:00.000Z", "2037-06-01T00:00:00.000Z"))
				.put(notice("open", "2001-01-01T00:00:00.000Z", null));
		CatchNotification.storeNotifications(app, fromServer);

		// Of the two live candidates the test expects "live" first, then "open" once "live" is
		// clicked.
		CatchNotification shown = CatchNotification.getActiveNotification(app);
		assertEquals("live", shown.identifier);
		// The analytics id comes from the analytics object that notice() builds, here "promo-"
		// plus the id.
		assertEquals("promo-live", shown.analyticsId);
		CatchNotification.setNotificationState(app, shown, Notifications.STATE_CLICKED, null, null);
		// Waiting here matters: the check on the next line would fail if the row still held the
		// unclicked state.
		awaitState(app, "live", Notifications.STATE_CLICKED);
		assertEquals("open", CatchNotification.getActiveNotification(app).identifier);
		CatchNotification.setNotificationState(app, CatchNotification.getActiveNotification(app),
				Notifications.STATE_DISMISSED, null, null);
		awaitState(app, "open", Notifications.STATE_DISMISSED);

		// The same array is stored again. Both candidates keep their clicked or dismissed state,
		// and the other three still do not qualify, so nothing is shown.
		CatchNotification.storeNotifications(app, fromServer);
		assertNull(CatchNotification.getActiveNotification(app));
	}

	@Test
	public void noticePublishedOnTheServerIsShownAfterTheCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A server for this test alone, stopped in the finally block even if an assertion fails.
		NotesServer server = NotesServer.start(0);
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
					.putString(app.getString(R.string.pref_key_server), server.host()).commit();
			// The start time is in the past and there is no stop time, so the notice is live as
			// soon as the app fetches it.
			server.store().publishNotice("Spaces are free this week", "catch://notes", "2001-01-01T00:00:00.000Z", null);
			// the daily alarm's broadcast, which starts the check
			app.sendBroadcast(new Intent(NotificationReceiver.ACTION_CHECK_NOTIFICATIONS).setClass(app, NotificationReceiver.class));
			// Runs the receiver, which starts NotificationService, on the main looper.
			ShadowLooper.idleMainLooper();
			// Robolectric only records a started service, so the test builds and runs it itself
			// two lines down.
			Intent check = shadowOf(app).getNextStartedService();
			assertEquals(NotificationService.class.getName(), check.getComponent().getClassName());
			// handleIntent runs the service's work on the test thread, so the stored notice is
			// there when the next line reads it.
			Robolectric.buildIntentService(NotificationService.class, check).create().handleIntent();
			CatchNotification shown = CatchNotification.getActiveNotification(app);
			assertNotNull("the server's notice", shown);
			assertEquals("Spaces are free this week", shown.message);
		} finally {
			server.stop();
		}
	}

	/** setNotificationState records the state on a thread of its own: wait until the row holds it. */
	private static void awaitState(Application app, String identifier, int state) throws Exception {
		// Polls up to 100 times, 50 ms apart, about five seconds in all. If the state never
		// arrives it returns anyway, and the caller's next assertion fails instead.
		for (int tries = 0; tries < 100; tries++) {
			Cursor c = app.getContentResolver().query(Notifications.CONTENT_URI, null, Notifications.IDENTIFIER + " == ?",
					new String[] { identifier }, null);
			try {
				// moveToFirst is false while the row is not written yet, and the loop tries again.
				if (c.moveToFirst() && c.getInt(c.getColumnIndex(Notifications.STATE)) == state) {
					return;
				}
			} finally {
				c.close();
			}
			Thread.sleep(50);
		}
	}

	private static JSONObject notice(String id, String startAt, String stopAt) throws Exception {
		// A stop time of null is stored as JSONObject.NULL, because putting a plain null into a
		// JSONObject removes the key instead of keeping it with a null value.
		return new JSONObject().put("id", id).put("message", "Try " + id).put("uri", "catch://notes")
				.put("start_at", startAt).put("stop_at", stopAt == null ? JSONObject.NULL : stopAt)
				.put("analytics", new JSONObject().put("id", "promo-" + id).put("properties", new JSONObject()));
	}
}
