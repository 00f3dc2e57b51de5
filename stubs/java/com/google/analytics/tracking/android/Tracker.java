package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v2 tracker (the analytics service itself is not rebuilt): it
 * records nothing.
 */
public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendTransaction(Transaction transaction) {
	}
}
