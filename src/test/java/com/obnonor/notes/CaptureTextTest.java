/*
 * Sends the add action with text, starred and autosave extras, checks that the manifest routes it
 * to Capture, then runs Capture and polls until it finishes. Afterwards it reads all notes and
 * expects exactly one, with the given text and the star set.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Capturing a text note through the intent API other apps use: the add action with
 * text, starred and autosave is taken by the capture screen, which saves the note and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTextTest {

	@Test
	public void addIntentWithAutosaveSavesTheStarredNote() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent add = new Intent("com.lorrebex.intent.action.ADD").putExtra(Intent.EXTRA_TEXT, "Call the plumber #home")
				.putExtra("com.lorrebex.intent.extra.STARRED", true).putExtra("com.lorrebex.intent.extra.AUTOSAVE", true);
		// MATCH_DEFAULT_ONLY resolves the intent the way startActivity would, so the check covers
		// the manifest's filter.
		String handler = app.getPackageManager().resolveActivity(add, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(Capture.class.getName(), handler);

		Activity capture = Robolectric.buildActivity(Capture.class, add.setClassName(app, handler)).setup().get();
		// Each of at most 20 rounds sleeps 50 ms for background work, then runs main-looper tasks
		// due within the next second.
		for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(capture.isFinishing());
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI,
				new String[] { "text", "annotation_starred" }, null, null, null)) {
			// Robolectric gives each test a fresh application and database, so the captured note
			// is the only one.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Call the plumber #home", c.getString(0));
			// The star is stored as the integer 1.
			assertEquals(1, c.getInt(1));
		}
	}
}
