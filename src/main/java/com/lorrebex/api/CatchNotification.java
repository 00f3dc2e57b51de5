package com.lorrebex.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MPMetrics;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.Notifications;
import com.obnonor.notes.provider.NotificationsProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a notification from the server to be shown to the user.
 *
 */
public class CatchNotification {
	private static final String JSON_ERROR_MESSAGE = "problem parsing notification JSON";
	
	public static final String KEY_NOTIFICATION_BLOB = "com.obnonor.notes.KEY_NOTIFICATION_BLOB";
	
	/**
	 * The {@link CatchNotification} identifier, used for data storage
	 */
	public String identifier = null;
	
	/**
	 * The message we want to show to the user
	 */
	public String message = null;
	
	/**
	 * The associated Uri.
	 */
	public Uri uri = null;
	
	/**
	 * The time when this notification goes live.
	 */
	public long startAt = 0;
	
	/**
	 * The time when this notification is to be turned off. 0 = not specified.
	 */
	public long stopAt = 0;
	
	/**
	 * Identifier used when sending analytics events
	 */
	public String analyticsId = null;
	
	/**
	 * JSON object of key-value pairs sent along with analytics events
	 */
	public String analyticsProperties = null;
	
	/**
	 * Stores a JSON representation of a list of notifications in the SharedPreferences
	 * data store, and adds any new ones to the notifications table.
	 */
	public static void storeNotifications(Context context, JSONArray notifications) {
		// A null context or array leaves both the stored blob and the table unchanged.
		if (context == null || notifications == null) return;
		
		// The whole array replaces the previous blob, including entries that fail to parse later.
		// The table below only ever gains rows.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_NOTIFICATION_BLOB, notifications.toString()).commit();
		
		Time t = null;
		SimpleDateFormat format = null;
		try {
			// Build.VERSION.SDK is a string. If parsing it fails, t and format both stay null and
			// every timestamp parses to 0.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_0_1) {
				// API level 6 or later -- use the Time class
				t = new Time();
			} else {
				// The quoted 'Z' is a literal and the zone is fixed to GMT. Only stamps written in
				// UTC with a trailing Z, such as "2011-03-05T14:30:00.000Z", read correctly.
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				format.setLenient(true);
			}
		} catch (Exception ex) {
			// shouldn't happen, but can't be too careful on old versions of Android
		}
		
		// populate the notifications table so we know what states everything is in
		for (int i = 0; i < notifications.length(); i++) {
			try {
				// A malformed entry yields null or a JSONException and is skipped. The loop goes
				// on with the rest.
				CatchNotification n = fromJSON(context, notifications.getJSONObject(i), t, format);
				if (n == null) continue;
				
				Cursor c = context.getContentResolver().query(Notifications.CONTENT_URI, NotificationsProvider.PROJECTION, "identifier == ?", new String[] { n.identifier }, null);
				if (c != null) {
					try {
						// Rows are only inserted, never overwritten. A notification already
						// displayed, dismissed or clicked keeps its state when the server sends it
						// again. A duplicate id in one array finds the row inserted earlier and
						// adds none.
						if (c.getCount() == 0) {
							// doesn't exist; add it
							ContentValues values = new ContentValues(1);
							// New rows carry only the identifier, so state takes the table's
							// default.
							values.put("identifier", n.identifier);
							context.getContentResolver().insert(Notifications.CONTENT_URI, values);
						}
					} finally {
						c.close();
					}
				}
			} catch (JSONException ex) {
				Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, ex);
			}
		}
	}
	
	/**
	 * Returns the first stored notification that is currently live and has not been
	 * dismissed or clicked, or null if there is none.
	 */
	public static CatchNotification getActiveNotification(Context context) {
		// If nothing has been stored yet, there is no notification to show.
		String blob = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTIFICATION_BLOB, null);
		if (blob == null) return null;
		
		CatchNotification retval = null;
		Time t = null;
		SimpleDateFormat format = null;
		
		try {
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_0_1) {
				// API level 6 or later -- use the Time class
				t = new Time();
			} else {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				format.setLenient(true);
			}
		} catch (Exception ex) {
			// shouldn't happen, but can't be too careful on old versions of Android
		}
		
		try {
			JSONArray a = new JSONArray(blob);
			for (int i = 0; i < a.length(); i++) {
				CatchNotification n = fromJSON(context, a.getJSONObject(i), t, format);
				long now = System.currentTimeMillis();
				
				// The live window runs from startAt inclusive to stopAt exclusive. A value of 0 on
				// either side, whether absent or unparseable, leaves that side open. With startAt
				// 1000 and stopAt 2000, now = 1999 qualifies and now = 2000 does not.
				if (n != null && (now >= n.startAt && (n.stopAt == 0 || now < n.stopAt))) {
					// make sure it hasn't been dismissed or clicked (state 0 = none, 1 = displayed)
					Cursor c = context.getContentResolver().query(Notifications.CONTENT_URI, NotificationsProvider.PROJECTION, "identifier == ?", new String[] { n.identifier }, null);
					if (c != null) {
						try {
							// An identifier with no table row is never returned, so
							// storeNotifications must have run first. States 2 and 3 are excluded.
							if (c.moveToFirst() && c.getInt(c.getColumnIndex("state")) <= 1) {
								retval = n;
							}
						} finally {
							c.close();
						}
					}
					
					if (retval != null) {
						// this one's good; use it 
						return retval;
					}
				}
			}
		} catch (JSONException ex) {
			// A corrupt blob ends the scan. retval is only set just before returning, so this path
			// yields null.
			Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, ex);
		}
		
		// return whatever we have
		return retval;
	}
	
	/**
	 * Convert the analytics properties into a Map.
	 * 
	 * @return null if there aren't any analytics properties specified, or the exception was thrown
	 */
	public static HashMap<String, String> getAnalyticsProperties(Context context, CatchNotification notification) {
		HashMap<String, String> retval = null;
		
		if (notification != null && notification.analyticsProperties != null) {
			// An empty properties object gives an empty map, not null. Only a missing notification
			// or properties string gives null.
			retval = new HashMap<String, String>();
			
			try {
				JSONObject props = new JSONObject(notification.analyticsProperties);
				JSONArray names = props.names();
				
				// names() is null for an empty object
				if (names != null) {
					for (int j = 0; j < names.length(); j++) {
						retval.put(names.getString(j), props.getString(names.getString(j)));
					}
				}
			} catch (JSONException e) {
				Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, e);
				// A parse failure discards any pairs already copied.
				retval = null;
			}
		}
		
		return retval;
	}
	
	/**
	 * Records the new state of the notification and sends the matching analytics
	 * events. Does nothing if the {@link CatchNotification} is null or the state
	 * is outside 0 (none) .. 3 (clicked).
	 * 
	 * @param mixpanel - if non-null, will be used to send metrics to Mixpanel
	 * @param ga - if non-null, will be used to send metrics to Google Analytics
	 */
	public static void setNotificationState(final Context context, final CatchNotification notification, final int state, final MPMetrics mixpanel, final GoogleAnalyticsTracker ga) {
		if (notification == null || state < 0 || state > 3) return;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String whereClause = "identifier == ?";
				String[] whereArgs = new String[] { notification.identifier };
				Cursor c = context.getContentResolver().query(Notifications.CONTENT_URI, NotificationsProvider.PROJECTION, whereClause, whereArgs, null);
				// Without a row, actualState equals state and no branch below matches. Unknown
				// identifiers are therefore neither updated nor reported.
				int actualState = state;
				
				if (c != null) {
					if (c.moveToFirst()) {
						// record the actual state, in case this is some out-of-order delivery
						actualState = c.getInt(c.getColumnIndex("state"));
					}
					c.close();
				}
				
				String mixpanelSuffix = "";
				String googleAnalyticsEventAction = "";
				ContentValues values = new ContentValues();
				
				// States only move forward: 0 to 1, or 0/1 to 2 or 3. Once dismissed or clicked,
				// later calls change nothing and send no events. Repeating 1 is also ignored.
				if (actualState == 0 && state == 1) {
					// just displayed
					mixpanelSuffix = "_displayed";
					googleAnalyticsEventAction = "Displayed";
					values.put("state", state);
				} else if (actualState <= 1 && state == 3) {
					// clicked on
					mixpanelSuffix = "_clicked";
					googleAnalyticsEventAction = "Clicked";
					values.put("state", state);
				} else if (actualState <= 1 && state == 2) {
					// dismissed
					mixpanelSuffix = "_dismissed";
					googleAnalyticsEventAction = "Dismissed";
					values.put("state", state);
				}
				
				// Events are sent only after the row was updated.
				if (values.size() > 0) {
					context.getContentResolver().update(Notifications.CONTENT_URI, values, whereClause, whereArgs);
					
					HashMap<String, String> props = getAnalyticsProperties(context, notification);
					
					// send metrics to Mixpanel
					if (mixpanel != null && mixpanelSuffix.length() > 0 && props != null) {
						// The event name is analyticsId plus the suffix, so "promo" becomes
						// "promo_clicked". Mixpanel is skipped when the properties fail to parse,
						// but Google Analytics is not.
						mixpanel.event(notification.analyticsId + mixpanelSuffix, getAnalyticsProperties(context, notification));
					}
					
					// send metrics to Google Analytics
					if (ga != null && googleAnalyticsEventAction.length() > 0) {
						ga.trackEvent("CatchNotifications", notification.analyticsId, googleAnalyticsEventAction, 0);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Create a {@link CatchNotification} from a {@link JSONObject}.
	 * 
	 * @return null if we couldn't read in a minimal amount of necessary data
	 */
	private static CatchNotification fromJSON(Context context, JSONObject obj, Time t, SimpleDateFormat f) {
		if (context == null || obj == null) return null;
		
		CatchNotification retval = new CatchNotification();
		String uri = null;
		String startAt = null;
		String stopAt = null;
		
		try {
			// Every key read here is required. A missing one discards the whole entry.
			retval.identifier = obj.getString("id");
			retval.message = obj.getString("message");
			uri = obj.getString("uri");
			startAt = obj.getString("start_at");
			// A JSON null comes back from getString as the string "null", which parse3339 treats
			// as absent.
			stopAt = obj.getString("stop_at");
			
			JSONObject analytics = obj.getJSONObject("analytics");
			retval.analyticsId = analytics.getString("id");
			
			JSONObject props = analytics.getJSONObject("properties");
			retval.analyticsProperties = props.toString();
		} catch (JSONException ex) {
			Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, ex);
			return null;
		}
		
		retval.uri = uri == null ? null : Uri.parse(uri);
		// A timestamp that fails to parse becomes 0. That makes the notification live from the
		// start or never expire.
		retval.startAt = parse3339(startAt, context, t, f);
		retval.stopAt = parse3339(stopAt, context, t, f);
		
		return retval;
	}
	
	/**
	 * Parse an RFC 3339 timestamp, given potential versions of Android on which to run.
	 * 
	 * @return 0 if we were unable to parse the timestamp, timestamp in milliseconds otherwise
	 */
	private static long parse3339(String timestamp, Context context, Time t, SimpleDateFormat f) {
		long result = 0;
		
		// Null, empty and "null" all mean unspecified and give 0.
		if (timestamp != null && timestamp.length() != 0 && !"null".equals(timestamp)) {
			if (t != null) {
				try {
					t.parse3339(timestamp);
				} catch (TimeFormatException e) {
					Log.e(context.getString(R.string.app_name), "caught an exception parsing timestamp: \"" + timestamp + "\"", e);
					return 0;
				}
				// normalize(false) returns epoch milliseconds. t is shared across entries, so each
				// parse overwrites the last.
				result = t.normalize(false);
			} else if (f != null) {
				Date d = null;
				
				try {
					d = f.parse(timestamp);
				} catch (ParseException ex) {
					Log.e(context.getString(R.string.app_name), "caught an exception parsing timestamp: \"" + timestamp + "\"", ex);
					return 0;
				}
				
				result = d.getTime();
			}
		}
		
		return result;
	}
}
