package com.obnonor.util;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.Calendar;

/**
 * Conversion between RFC 3339 time strings and absolute times.
 *
 */
public class TimeConverter {
	
	/**
	 * Every call reuses and overwrites this object, so one instance must not be used from two
	 * threads at once.
	 */
	private Time time;

	public TimeConverter() {
		time = new Time();
	}

	/**
	 * Parse an RFC 3339 time string.
	 * @param string String being parsed
	 * @return Absolute time reference, or 0 if the string is empty or invalid
	 */
	public long parseTime(String string) {
		long absoluteTime = 0;
		
		// The literal "null" is treated like an empty string. Every failure gives 0, the same
		// value as the epoch.
		if (string != null && !"null".equals(string) && string.length() != 0) {
			try {
				time.parse3339(string);
			} catch (TimeFormatException ex) {
				return absoluteTime;
			}
			absoluteTime = time.normalize(false);
		}
		return absoluteTime;
	}

	/**
	 * Write an absolute time in RFC 3339 format, in UTC.
	 * @param absoluteTime Absolute time in milliseconds
	 * @return The formatted time
	 */
	public String formatTime(long absoluteTime) {
		// Switching to UTC before set makes the output UTC, whatever zone parseTime left behind.
		time.switchTimezone("UTC");
		time.set(absoluteTime);
		return time.format3339(false);
	}

	
	/**
	 * @param millis Absolute time
	 * @return True if the absolute time specified is on the current day.
	 */
	public static boolean isSameDay(long millis) {
		Calendar nowCal = Calendar.getInstance();
		Calendar nowCal2 = Calendar.getInstance();
		nowCal2.setTimeInMillis(millis);
		// The comparison uses the default time zone.
		boolean isSameDay = nowCal.get(Calendar.ERA) == nowCal2.get(Calendar.ERA) &&
				nowCal.get(Calendar.YEAR) == nowCal2.get(Calendar.YEAR) &&
				nowCal.get(Calendar.DAY_OF_YEAR) == nowCal2.get(Calendar.DAY_OF_YEAR);
		return isSameDay;
	}
}
