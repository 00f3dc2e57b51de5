package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the Mixpanel v1 metrics client (the analytics service itself is not rebuilt): it
 * records nothing.
 */
public class MPMetrics {

	public MPMetrics(Context context, String token) {
	}

	public void event(String name, HashMap<String, String> properties) {
	}
}
