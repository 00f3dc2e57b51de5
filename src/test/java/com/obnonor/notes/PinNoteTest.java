/*
 * Runs CreateShortcutTask for a note inserted through the provider, then deletes the note,
 * checking each step through the last broadcast the shadow application recorded. The removal must
 * carry the same name and target URI as the install, so that it refers to the shortcut that was
 * pinned.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.obnonor.notes.fragment.CreateShortcutTask;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Pinning a note to the home screen: the launcher is asked for a shortcut named after the
 * note's first line that opens the note, and deleting the note asks for the same shortcut's removal.
 */
@RunWith(RobolectricTestRunner.class)
public class PinNoteTest {

	@Test
	public void pinnedNoteShortcutOpensTheNoteAndGoesWithIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("text", "Shopping list for the weekend trip\nmilk");
		Uri note = app.getContentResolver().insert(NotesContract.NOTES_URI, values);

		// get() blocks until the background work finishes; idling the looper afterwards runs
		// anything that work posted to the main thread.
		new CreateShortcutTask(app).execute(ContentUris.parseId(note)).get();
		ShadowLooper.idleMainLooper();
		Intent pin = last(shadowOf(app).getBroadcastIntents());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", pin.getAction());
		// The first line has 34 characters; the name keeps the first 20, "Shopping list for th",
		// and adds three dots.
		assertEquals("Shopping list for th...", pin.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = pin.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(note, open.getData());

		// The delete alone, with no task run, is expected to send the uninstall broadcast, which
		// is then read as the newest one recorded.
		app.getContentResolver().delete(note, null, null);
		Intent unpin = last(shadowOf(app).getBroadcastIntents());
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", unpin.getAction());
		assertEquals(pin.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), unpin.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(open.getData(), ((Intent) unpin.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
	}

	private static Intent last(List<Intent> intents) {
		// Throws on an empty list, so a missing broadcast fails with an index error rather than a
		// null intent.
		return intents.get(intents.size() - 1);
	}
}
