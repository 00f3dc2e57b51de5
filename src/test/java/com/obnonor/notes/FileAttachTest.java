package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Formatter;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.fragment.FileCapture;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Attaching a file: a file picked for a note is attached only when its extension or type
 * is among the account's allowed ones; a free account may attach a text file but not a PDF, an
 * account whose capabilities list PDFs may. An attached file larger than 2 GB shows its size in the
 * open note.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAttachTest {

	@Test
	public void freeAccountAttachesTextButNotPdf() throws InterruptedException {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		long note = note();
		assertFalse(FileCapture.handleIncomingIntent(note, picked("report.pdf", "application/pdf"), host));
		assertTrue(FileCapture.handleIncomingIntent(note, picked("list.txt", null), host));
		settle();
	}

	@Test
	public void paidAccountAttachesPdf() throws InterruptedException {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// set by the test alone, as the server's account info would for a paid account
		AccountPrefs paid = AccountPrefs.from(host);
		paid.accountLevel = 1;
		paid.allowedFileExtensions = "[\".pdf\", \".doc\", \".txt\"]";
		paid.savePreferences();
		assertTrue(FileCapture.handleIncomingIntent(note(), picked("REPORT.PDF", null), host));
		settle();
	}

	@Test
	public void attachedFileOver2GbShowsItsSize() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri note = StarDeleteTest.newNote("Holiday");
		ContentValues file = new ContentValues();
		file.put("media_mime_type", "application/zip");
		file.put("filename", "holiday-videos.zip");
		file.put("media_original", "/sdcard/Download/holiday-videos.zip");
		file.put("media_size", 3000000000L);
		app.getContentResolver().insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, ContentUris.parseId(note)), file);
		Notes notes = StarDeleteTest.open(note);
		TextView info = null;
		for (int i = 0; i < 40 && (info == null || info.getText().length() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			info = (TextView) notes.findViewById(R.id.media_info);
		}
		assertEquals("(" + Formatter.formatShortFileSize(app, 3000000000L) + ")", info.getText().toString());
	}

	/** Lets the background tasks a test started end within it, not after its teardown. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 100 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	private static Intent picked(String name, String type) {
		Uri file = Uri.parse("file:///sdcard/Download/" + name);
		return new Intent().setDataAndType(file, type);
	}

	private static long note() {
		ContentValues values = new ContentValues();
		values.put("text", "Quarterly");
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(NotesContract.NOTES_URI, values));
	}
}
