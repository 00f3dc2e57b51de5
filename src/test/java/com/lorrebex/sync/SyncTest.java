package com.lorrebex.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.obnonor.localserver.NotesServer;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync with the server (job 16): for a signed-in account, a sync started by the user sends the
 * notes written on the device to the server and brings the server's notes into the provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncTest {

	private static NotesServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NotesServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void userSyncSendsLocalNotesAndBringsServerNotes() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		signIn(app, "sync@example.com");
		ContentValues note = new ContentValues();
		note.put("text", "Written here");
		app.getContentResolver().insert(NotesContract.NOTES_URI, note);
		server.store().addNote("sync@example.com", "Written elsewhere");

		Robolectric.buildIntentService(SyncService.class, new Intent(app, SyncService.class)
				.setAction("com.obnonor.intent.action.SYNC").putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true))
				.create().handleIntent();

		assertNotNull(server.store().findItem("Written here"));
		List<String> texts = new ArrayList<String>();
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI, new String[] { "text" }, null, null, null)) {
			while (c.moveToNext()) {
				texts.add(c.getString(0));
			}
		}
		assertTrue(texts.toString(), texts.contains("Written elsewhere"));
	}

	/** The account an email sign-in leaves behind: made on the server, its token kept in the account prefs. */
	private static void signIn(Application app, String email) {
		LorreBexApiClient client = new LorreBexApiClient(app);
		StringBuffer ticket = new StringBuffer();
		StringBuffer code = new StringBuffer();
		StringBuffer token = new StringBuffer();
		client.getLoginTicket(ticket);
		client.registerAccount(email, "secret", null, "YOUR_CLIENT_ID", ticket.toString(), true, code);
		client.fetchAccessToken(code.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
		AccountPrefs account = AccountPrefs.from(app);
		account.email = email;
		account.authToken = token.toString();
		account.loginType = "snaptic";
		account.savePreferences();
	}
}
