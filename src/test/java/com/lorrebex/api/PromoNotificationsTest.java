package com.lorrebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.obnonor.notes.provider.Notifications;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server's promo notifications as the app keeps them (the blob and the notifications
 * provider's state rows): only one inside its live window and not yet dismissed or clicked is
 * shown, and a notice sent again keeps the state it had.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromoNotificationsTest {

	@Test
	public void onlyALiveUnclickedNoticeIsShownAndItsStateSurvivesAResend() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONArray fromServer = new JSONArray()
				.put(notice("ended", "2001-01-01T00:00:00.000Z", "2002-01-01T00:00:00.000Z"))
				.put(notice("later", "2037-06-01T00:00:00.000Z", null))
				.put(new JSONObject().put("id", "broken"))
				.put(notice("live", "2001-01-01T00:00:00.000Z", "2037-06-01T00:00:00.000Z"))
				.put(notice("open", "2001-01-01T00:00:00.000Z", null));
		CatchNotification.storeNotifications(app, fromServer);

		CatchNotification shown = CatchNotification.getActiveNotification(app);
		assertEquals("live", shown.identifier);
		assertEquals("promo-live", shown.analyticsId);
		CatchNotification.setNotificationState(app, shown, Notifications.STATE_CLICKED, null, null);
		assertEquals("open", CatchNotification.getActiveNotification(app).identifier);
		CatchNotification.setNotificationState(app, CatchNotification.getActiveNotification(app),
				Notifications.STATE_DISMISSED, null, null);

		CatchNotification.storeNotifications(app, fromServer);
		assertNull(CatchNotification.getActiveNotification(app));
	}

	private static JSONObject notice(String id, String startAt, String stopAt) throws Exception {
		return new JSONObject().put("id", id).put("message", "Try " + id).put("uri", "catch://notes")
				.put("start_at", startAt).put("stop_at", stopAt == null ? JSONObject.NULL : stopAt)
				.put("analytics", new JSONObject().put("id", "promo-" + id).put("properties", new JSONObject()));
	}
}
