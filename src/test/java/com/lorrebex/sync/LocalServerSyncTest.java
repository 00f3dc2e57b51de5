package com.lorrebex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.sync.download.MediaDownloader;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;
import com.obnonor.notes.Capture;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.FileCapture;
import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NoteStreamsContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamContributorsContract;
import com.obnonor.notes.provider.StreamsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The app against the local notes server (stubs/server): signs up by email through EmailAuthTask,
 * creates a space and a note in it through the app's provider, syncs through SyncService and
 * CatchSyncAdapter and finds both on the server, then gets a note added on the server back into
 * the provider; an attached file goes up with its note and comes down again into the media folder
 * when the device has lost it; a file the server refuses a free account, shared into the app and
 * synced by the sync its saving starts (a local change), brings the "go pro" toast.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerSyncTest {

	private static final String EMAIL = "ann@example.org";

	private NotesServer server;
	private Application app;

	@Before
	public void startServer() throws Exception {
		server = NotesServer.start(0);
		app = RuntimeEnvironment.getApplication();
		// the app's own server option
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host())
				.commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void signUpSyncAndBack() throws Exception {
		Store.Account account = signUp();
		AccountPrefs prefs = AccountPrefs.from(app);
		assertEquals(Long.parseLong(account.id), prefs.userId);
		assertEquals(0, prefs.accountLevel);


		ContentResolver resolver = app.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("stream_name", "Trips");
		values.put("stream_color_code", "base_3");
		long space = ContentUris.parseId(resolver.insert(StreamsContract.STREAMS_URI, values));
		values.clear();
		values.put("contributors_stream_id", space);
		values.put("contributors_user_id", 1L);
		resolver.insert(StreamContributorsContract.STREAM_CONTRIBUTORS_URI, values);
		values.clear();
		values.put("text", "Pack the tent");
		long note = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values));
		values.clear();
		values.put("note_id", note);
		values.put("stream_id", space);
		resolver.insert(NoteStreamsContract.NOTE_STREAMS_URI, values);

		sync();

		Store.Stream trips = server.store().findStream("Trips");
		assertNotNull("the space on the server", trips);
		assertEquals(account.id, trips.ownerId);
		Store.Item tent = server.store().findItem("Pack the tent");
		assertNotNull("the note on the server", tent);
		assertTrue("the note in its space on the server", tent.streams.contains(trips.id));

		server.store().addNote(EMAIL, "Bring the map");
		sync();

		try (Cursor cursor = resolver.query(NotesContract.NOTES_URI, new String[] { "_id", "text" }, "text = ?",
				new String[] { "Bring the map" }, null)) {
			assertNotNull(cursor);
			assertEquals("the server's note in the app", 1, cursor.getCount());
		}
	}

	@Test
	public void attachmentUploadsAndComesBackWhenItsFileIsGone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the downloader keeps the server it was first made with; this test's server is another
		Field downloader = MediaDownloader.class.getDeclaredField("instance");
		downloader.setAccessible(true);
		downloader.set(null, null);
		signUp();
		ContentValues values = new ContentValues();
		values.put("text", "Route");
		long note = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, values));
		File picked = new File(app.getCacheDir(), "route.txt");
		Files.write(picked.toPath(), "north ridge".getBytes("UTF-8"));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FileCapture.uploadFile(note, Uri.fromFile(picked), "text/plain", false, host);
		File attached = null;
		for (int i = 0; i < 100 && attached == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			attached = attachment();
		}
		assertNotNull("the attachment saved", attached);

		sync();
		Store.Item media = null;
		for (Store.Item item : server.store().items()) {
			media = item.isMedia() ? item : media;
		}
		assertNotNull("the attachment on the server", media);
		assertEquals("north ridge", new String(media.data(), "UTF-8"));

		assertTrue(attached.delete());
		sync();
		// the downloader names its file after the media row and points the row at it
		for (int i = 0; i < 100 && !attachment().exists(); i++) {
			Thread.sleep(50);
		}
		assertEquals("north ridge", new String(Files.readAllBytes(attachment().toPath()), "UTF-8"));
	}

	@Test
	public void sharedFileTheServerRefusesAFreeAccountBringsTheGoProToast() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signUp();
		// another app shares a PDF into the notes, and the user saves it as a note
		File shared = new File(app.getCacheDir(), "budget.pdf");
		Files.write(shared.toPath(), "%PDF-1.4".getBytes("UTF-8"));
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
				.setClass(app, Capture.class);
		Capture capture = Robolectric.buildActivity(Capture.class, send).setup().get();
		shadowOf(capture).clickMenuItem(R.id.menu_item_done);
		// the saved note starts a sync of the local change
		sync(startedLocalChangeSync());
		assertEquals(app.getString(R.string.pro_types_toast_message, app.getString(R.string.noteprefs_go_pro_title)),
				ShadowToast.getTextOfLatestToast());
	}

	private File attachment() {
		try (Cursor c = app.getContentResolver().query(MediaContract.MEDIA_URI, new String[] { "media_original" },
				"media_original IS NOT NULL", null, null)) {
			return c.moveToFirst() ? new File(c.getString(0)) : null;
		}
	}

	private Store.Account signUp() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment form = new Fragment();
		host.getSupportFragmentManager().beginTransaction().add(form, "sign-up").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		int signedUp = new EmailAuthTask(form, FormType.SignUp).validateToken(EMAIL, "tent-and-map", "Ann");
		assertTrue("sign-up result " + signedUp, signedUp == 1 || signedUp == 20);
		assertTrue(AccountPrefs.from(app).isRegistered());
		Store.Account account = server.store().accountByEmail(EMAIL);
		assertNotNull(account);
		return account;
	}

	/** The sync the app started for a local change, past other started services; waits for it a while. */
	public static Intent startedLocalChangeSync() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 100; i++) {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
				if (next.hasExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE")) {
					return next;
				}
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no sync started for a local change");
	}

	/** One run of the sync service, on a worker thread as its IntentService would do it. */
	static void sync() throws Exception {
		sync(new Intent(RuntimeEnvironment.getApplication(), SyncService.class).setAction("com.obnonor.intent.action.SYNC")
				.putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true));
	}

	/** One run of the sync service for this intent (e.g. one the app started), as sync() does it. */
	public static void sync(Intent intent) throws Exception {
		SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				service.onHandleIntent(intent);
			} catch (Throwable t) {
				failure[0] = t;
			}
		}, "sync");
		worker.start();
		worker.join(120000);
		shadowOf(Looper.getMainLooper()).idle();
		if (failure[0] != null) {
			throw new AssertionError("sync failed", failure[0]);
		}
	}
}
