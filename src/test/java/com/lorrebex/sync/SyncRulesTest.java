/*
 * Runs the sync against a local notes server started on a free port for each test. Setup points
 * the app's hidden server option at that server, creates an account there and saves its token as
 * the signed-in account, so that LocalServerSyncTest.sync() talks to it. Each test changes notes
 * on the phone through the content resolver, or on the server through its Store, then syncs and
 * compares the two sides. count() reads the phone's side, and teardown stops the server.
 */
package com.lorrebex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;

/**
 * Rules the sync rests on, against the local server: an edit made on a stale copy is refused by the
 * server (409) and the client keeps it as a new note beside the server's version; and more notes
 * than one page of the object sync all come down.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncRulesTest {

	/**
	 * One address serves both as the server account's login and as the phone's signed-in email,
	 * and addNote files server notes under it.
	 */
	private static final String EMAIL = "dan@example.org";

	private NotesServer server;
	private Application app;
	private Store store;
	private String token;

	@Before
	public void signedIn() throws Exception {
		// Port 0 lets the system pick a free port, so the app must be given host() rather than a
		// fixed address.
		server = NotesServer.start(0);
		store = server.store();
		app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the server address is stored before any sync in the test
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		// createAccount needs a fresh ticket from the store, and the token made from it is the one
		// authenticate() accepts later.
		token = store.accessToken(store.createAccount(EMAIL, "secret", "Dan", store.ticket()));
		AccountPrefs account = AccountPrefs.from(app);
		account.email = EMAIL;
		account.authToken = token;
		account.loginType = "snaptic";
		account.savePreferences();
	}

	@After
	public void stopServer() {
		// Stopping the server frees its port, and the next test's setup starts a new one with an
		// empty store.
		server.stop();
	}

	@Test
	public void staleEditIsKeptAsANewNoteBesideTheServers() throws Exception {
		ContentValues values = new ContentValues();
		values.put("text", "Pack the tent");
		// The returned URI names the new row, so the later update edits this same note.
		Uri note = app.getContentResolver().insert(NotesContract.NOTES_URI, values);
		LocalServerSyncTest.sync();
		Store.Item tent = store.findItem("Pack the tent");
		assertNotNull("the note on the server", tent);

		// another device puts the note into a second space, so the phone's copy is now stale
		Store.Account dan = store.authenticate(token);
		Store.Stream work = store.createStream(dan, "Work", null, null, new HashMap<String, String>());
		// Passing the item's current server time, as another device would, lets the server accept
		// the change and leaves the phone's copy behind it.
		store.addToStream(dan, work.id, tent.id, tent.serverModifiedAt);
		values.clear();
		values.put("text", "Pack the tent and poles");
		app.getContentResolver().update(note, values, null, null);
		LocalServerSyncTest.sync();

		// tent was fetched before the second sync, so this checks that the phone's edit did not
		// overwrite it.
		assertEquals("the server's version stays", "Pack the tent", tent.text);
		assertNotNull("the phone's edit as a new note", store.findItem("Pack the tent and poles"));
		// Exactly one row of each text means the server's version and the kept edit each sit on
		// the phone once, with no duplicate.
		assertEquals(1, count("text = ?", "Pack the tent"));
		assertEquals(1, count("text = ?", "Pack the tent and poles"));
	}

	@Test
	public void morethanOnePageComesDownInFull() throws Exception {
		// 130 notes is more than one page, so a sync that stopped after the first page would come
		// up short.
		for (int i = 0; i < 130; i++) {
			store.addNote(EMAIL, "Paged note " + i);
		}
		LocalServerSyncTest.sync();
		assertEquals(130, count("text LIKE ?", "Paged note %"));
	}

	/**
	 * Only _id is fetched because just the row count is needed; the single ? in where is bound to
	 * arg, and the cursor closes on return.
	 */
	private int count(String where, String arg) {
		try (Cursor cursor = app.getContentResolver().query(NotesContract.NOTES_URI, new String[] { "_id" }, where,
				new String[] { arg }, null)) {
			return cursor.getCount();
		}
	}
}
