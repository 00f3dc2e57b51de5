/*
 * Has no screen of its own: onCreate checks a catchtag view intent, may store a tag filter, and
 * always finishes. Analytics tracking runs from onCreate until onDestroy.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v4.app.FragmentActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Handles catchtag URIs opened from the browser and, when they originate from
 * this application, stores the requested tag as the tag filter in the default
 * shared preferences.
 */

public class TagSearchReceiver extends FragmentActivity {
	
	public static final String ACTION_TAG_FILTER = "TagSearchReceiver.action.TAG_FILTER";
	public static final String KEY_TAG_FILTER = "TagSearchReceiver.key.TAG_FILTER";
	public static final String CATCHTAG_URI_SCHEME = "catchtag";
	
	private GoogleAnalyticsTracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Initialize analytics */
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start(getString(R.string.google_analytics_code),
			NotesApplication.TRACKER_DISPATCH_INTERVAL, TagSearchReceiver.this);
		mTracker.trackPageView("/TagSearchReceiver");
		
		/* Grab the relevant tag search data from the intent received */
		String action = getIntent().getAction();
		Uri data = getIntent().getData();
		if (Intent.ACTION_VIEW.equals(action) && data != null &&
		    CATCHTAG_URI_SCHEME.equals(data.getScheme())) {
			// The link counts as local only when the browser's application id extra equals this
			// package; links from other apps change nothing.
			boolean locallyOriginated = false;
			if (getPackageName().equals(getIntent().getStringExtra(
					Browser.EXTRA_APPLICATION_ID)))
				locallyOriginated = true;
			if ("notes".equals(data.getHost()) &&
				data.getPathSegments() != null &&
				data.getPathSegments().size() == 1 &&
				"tags".equals(data.getPathSegments().get(0))) {
				String tagName = data.getQueryParameter("name");
				if (tagName != null && tagName.length() > 0 && locallyOriginated) {
					PreferenceManager.getDefaultSharedPreferences(this)
						.edit().putString(KEY_TAG_FILTER, "#" + tagName).commit();
					mTracker.trackEvent("TagSearchReceiver", "HandleTagSearch", "", 0);
				}
			}
		}
		// Reached on every path, so the activity closes whether or not a filter was stored.
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTracker != null)
			mTracker.stop();
	}

}
