package com.lorrebex.metrics;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.obnonor.notes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metrics recorder per context, handing events on to Mixpanel. Records nothing itself; a null
 * context gets a recorder that drops everything.
 */
public class MPWrapper {

	/**
	 * The share of sampled events that are handed on.
	 */
	private static final double SAMPLE_RATE = 0.1;

	private static final WeakHashMap<Context, MPWrapper> instances = new WeakHashMap<Context, MPWrapper>();

	private final MPMetrics mixpanel;
	private final List<Object[]> queue = new ArrayList<Object[]>();
	private final Random random = new Random();

	private MPWrapper(Context context) {
		mixpanel = (context == null) ? null : new MPMetrics(context, context.getString(R.string.mixpanel_code));
	}

	public static MPWrapper getInstance(Context context) {
		synchronized (instances) {
			MPWrapper wrapper = instances.get(context);
			if (wrapper == null) {
				wrapper = new MPWrapper(context);
				instances.put(context, wrapper);
			}
			return wrapper;
		}
	}

	public void trackEvent(String name, JSONObject properties) {
		handOn(name, properties);
	}

	public void track(String name, JSONObject properties) {
		trackEvent(name, properties);
	}

	/**
	 * People properties: Mixpanel's event API has no place for them, so they are not handed on.
	 */
	public void track(JSONObject personProperties) {
	}

	/**
	 * Hands on about one event in ten.
	 */
	public void trackSampledEvent(String name, JSONObject properties) {
		if (random.nextDouble() < SAMPLE_RATE) {
			trackEvent(name, properties);
		}
	}

	/**
	 * Holds the event until the next flush.
	 */
	public void enqueueEvent(String name, JSONObject properties) {
		synchronized (queue) {
			queue.add(new Object[] { name, properties });
		}
	}

	/**
	 * Hands on the queued events.
	 */
	public void flush() {
		List<Object[]> events;
		synchronized (queue) {
			events = new ArrayList<Object[]>(queue);
			queue.clear();
		}
		for (Object[] event : events) {
			trackEvent((String) event[0], (JSONObject) event[1]);
		}
	}

	public void logEvent(String name, JSONObject properties) {
		trackEvent(name, properties);
	}

	public void tagEvent(String name, JSONObject properties) {
		trackEvent(name, properties);
	}

	public void recordEvent(String name, JSONObject properties) {
		trackEvent(name, properties);
	}

	private void handOn(String name, JSONObject properties) {
		if (mixpanel == null) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		if (properties != null) {
			Iterator keys = properties.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					map.put(key, properties.get(key).toString());
				} catch (JSONException e) {
					// a key listed by keys() is always there
				}
			}
		}
		mixpanel.event(name, map);
	}
}
