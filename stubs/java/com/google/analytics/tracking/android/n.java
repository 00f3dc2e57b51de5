package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the analytics entry point that some callers name n (the analytics service itself is
 * not rebuilt): a() and b() give the tracker, whose a(...) calls record nothing.
 */
public class n {

	private static final n INSTANCE = new n();

	private n() {
	}

	public static n a() {
		return INSTANCE;
	}

	public static n b() {
		return INSTANCE;
	}

	public void a(Context context) {
	}

	public void a(String category, String action, String label, Long value) {
	}
}
