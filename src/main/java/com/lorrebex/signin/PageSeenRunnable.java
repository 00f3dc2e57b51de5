/*
 * Sends one slide-seen event to Google Analytics and one to the fragment's metrics, both tagged
 * with the page index.
 */
package com.lorrebex.signin;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;

class PageSeenRunnable implements Runnable {
	final SlideshowPageChangeListener listener;
	final String pageIndex;
	
	PageSeenRunnable(SlideshowPageChangeListener slideshowPageChangeListener,
			String index) {
		listener = slideshowPageChangeListener;
		pageIndex = index;
	}

	@Override
	public void run() {
		EasyTracker.getTracker().sendEvent("SignIn", "OnboardingSlideSeen", pageIndex, 0L);
    	try {
    		// auto_advance is true when the pager was never touched; it is removed afterwards so
    		// later events sharing metricsParams omit it.
    		listener.fragment.metricsParams.put("auto_advance", !listener.fragment.pagerTouched);
    	} catch (JSONException e) {}
		listener.fragment.metrics.trackEvent("Onboarding Screen "+pageIndex+" Displayed", listener.fragment.metricsParams);
		listener.fragment.metricsParams.remove("auto_advance");
	}
}
