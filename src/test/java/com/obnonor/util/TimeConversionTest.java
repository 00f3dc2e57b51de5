package com.obnonor.util;

import static org.junit.Assert.assertEquals;

import com.lorrebex.api.CatchObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Time conversion between the server's RFC 3339 strings and the provider's milliseconds: a
 * reminder pulled by sync lands in the note's reminder column as the instant the server named,
 * and a reminder pushed goes out in UTC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeConversionTest {

	private static final long MAY_1_2013_1230_UTC = 1367411400000L;

	@Test
	public void pulledReminderIsStoredAsTheInstantTheServerNamed() throws Exception {
		assertEquals(MAY_1_2013_1230_UTC, reminderColumn("2013-05-01T14:30:00.000+02:00"));
		assertEquals(MAY_1_2013_1230_UTC, reminderColumn("2013-05-01T12:30:00Z"));
		assertEquals(0L, reminderColumn("soon"));
	}

	@Test
	public void pushedReminderIsWrittenInUtcEvenAfterParsingAnotherZone() {
		TimeConverter converter = new TimeConverter();
		converter.parseTime("2013-05-01T07:30:00.000-05:00");
		assertEquals("2013-05-01T12:30:00.000Z", converter.formatTime(MAY_1_2013_1230_UTC));
		assertEquals(MAY_1_2013_1230_UTC, converter.parseTime(converter.formatTime(MAY_1_2013_1230_UTC)));
	}

	private static long reminderColumn(String reminderAt) throws Exception {
		CatchObject note = new CatchObject();
		note.type = "note";
		note.annotations = new JSONObject().put("catch:reminder_at", reminderAt);
		return note.toContentValues().getAsLong("reminder");
	}
}
