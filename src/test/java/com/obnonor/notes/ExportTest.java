/*
 * Inserts two notes, marks external storage as mounted and runs ExportService's intent handling on
 * the test thread. It then reads the single file in the folder named after the app, checks that
 * both texts are in it when decoded as UTF-8, and checks the success toast.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.obnonor.notes.provider.NotesContract;
import com.obnonor.service.ExportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Export notes to a file: the export writes every note, with its owner, into a UTF-8
 * text file in the app's folder on external storage and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	@Test
	public void exportWritesEveryNoteToAFile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The export writes to external storage, so the shadow state is set to mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second text has an accented letter and an emoji, so a file in any charset other than
		// UTF-8 would fail the contains check below.
		for (String text : new String[] { "Buy milk", "Café at 9 ☕" }) {
			ContentValues note = new ContentValues();
			note.put("text", text);
			app.getContentResolver().insert(NotesContract.NOTES_URI, note);
		}

		// create().handleIntent() runs the service's handling synchronously, so the file is
		// written when the call returns.
		Robolectric.buildIntentService(ExportService.class,
				new Intent(app, ExportService.class).setAction("com.obnonor.intent.action.EXPORT_NOTES"))
				.create().handleIntent();
		// The toast is shown through the main looper, so the looper is idled before reading it.
		ShadowLooper.idleMainLooper();

		File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)).listFiles();
		// Exactly one file is expected, so files[0] is the export.
		assertEquals(1, files.length);
		String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("Buy milk") && written.contains("Café at 9 ☕"));
		assertEquals(app.getString(R.string.toast_export_notes_success), ShadowToast.getTextOfLatestToast());
	}
}
