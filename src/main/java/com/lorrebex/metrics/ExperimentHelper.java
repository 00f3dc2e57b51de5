package com.lorrebex.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * A/B test buckets. Each test's bucket is drawn at random on first use and kept in the default
 * SharedPreferences, so a device stays in the same bucket.
 */
public class ExperimentHelper {

	private static final String KEY_BIG_CREATE_SPACE_BUTTON = "experiment_big_create_space_button";
	private static final String KEY_PREMIER_VARIANT = "experiment_premier_variant";

	public static boolean shouldShowBigCreateSpaceButton(Context context) {
		return getBucket(context, KEY_BIG_CREATE_SPACE_BUTTON, 2) == 1;
	}

	public static PremierVariant getPremierVariant(Context context) {
		PremierVariant[] variants = PremierVariant.values();
		return variants[getBucket(context, KEY_PREMIER_VARIANT, variants.length)];
	}

	private static synchronized int getBucket(Context context, String key, int buckets) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int bucket = prefs.getInt(key, -1);
		if (bucket < 0 || bucket >= buckets) {
			bucket = new Random().nextInt(buckets);
			prefs.edit().putInt(key, bucket).commit();
		}
		return bucket;
	}
}
