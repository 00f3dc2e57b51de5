package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics v1 tracker (the analytics service itself is not rebuilt): it
 * records nothing. a(), b() and d() are the names some callers use.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public static GoogleAnalyticsTracker a() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void b() {
	}

	public void d() {
	}

	public void stop() {
	}
}
