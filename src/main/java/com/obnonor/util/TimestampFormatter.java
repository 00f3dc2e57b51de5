package com.obnonor.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats a timestamp as the date and time in the user's locale.
 */
public class TimestampFormatter {

	public static String format(Context context, long timestamp) {
		return DateUtils.formatDateTime(context, timestamp,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}
}
