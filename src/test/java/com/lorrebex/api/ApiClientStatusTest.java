/*
 * Runs LorreBexApiClient against one NotesServer shared by every test in the class and checks the
 * integer result of each call. The server starts once in startServer and stops once in stopServer,
 * so accounts made by one test are still there in the next. Before each test the app's server
 * preference is pointed at it. Every test signs up a new account with a numbered email. The client
 * writes its results into StringBuffers: the ticket from getLoginTicket goes to registerAccount,
 * and the code that fills goes to fetchAccessToken.
 */
package com.lorrebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceManager;

import com.obnonor.localserver.NotesServer;
import com.obnonor.notes.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The API client's mapping of the notes server's answers to its result codes, against the local
 * server: sign-up and the token, an email already taken, a space renamed from a stale copy or gone,
 * a bad token, and a file type the account may not upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ApiClientStatusTest {

	/**
	 * Static so the class-level start and stop methods can reach it.
	 */
	private static NotesServer server;
	/**
	 * Numbers the emails: it is incremented before each use, so the first account is taken1 or
	 * user1, and no two sign-ups in this class reuse an address on the shared server.
	 */
	private static int accounts;
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NotesServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		app = RuntimeEnvironment.getApplication();
		// commit writes the preferences before it returns, so the client built next already reads
		// this server's host.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
	}

	@Test
	public void signUpGivesATokenOnceAndATakenEmailIsRefused() {
		LorreBexApiClient client = new LorreBexApiClient(app);
		String email = "taken" + (++accounts) + "@example.com";
		// Out parameters: each call fills one buffer, and the next call reads it.
		StringBuffer ticket = new StringBuffer();
		StringBuffer code = new StringBuffer();
		StringBuffer token = new StringBuffer();
		assertEquals(1, client.getLoginTicket(ticket));
		assertEquals(1, client.registerAccount(email, "secret", null, "YOUR_CLIENT_ID", ticket.toString(), true, code));
		assertEquals(1, client.fetchAccessToken(code.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token));
		// The same code is exchanged a second time, and the test expects 2, the result it also
		// expects at the end of the next test for a bad token.
		assertEquals(2, client.fetchAccessToken(code.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token));
		// A new ticket for the second registration. Its own result is not checked.
		client.getLoginTicket(ticket);
		// Same email, other password: the test expects 17 rather than a new account.
		assertEquals(17, client.registerAccount(email, "other", null, "YOUR_CLIENT_ID", ticket.toString(), true, code));
	}

	@Test
	public void spaceChangedElsewhereOrGoneOrBadTokenAreToldApart() {
		LorreBexApiClient client = signedIn();
		CatchStream space = new CatchStream();
		space.name = "Work";
		assertEquals(1, client.createStream(space));
		assertNotNull(space.apiId);
		// The stale copy takes the id and modification stamp the space had right after it was
		// created. After the update two lines down, that stamp is behind the server's.
		CatchStream stale = new CatchStream();
		stale.apiId = space.apiId;
		stale.serverModifiedAt = space.serverModifiedAt;
		space.name = "Office";
		assertEquals(1, client.updateStream(space));
		stale.name = "Desk";
		// Updating from the outdated stamp is expected to give 13, which tells it apart from the
		// missing space (9) and the bad token (2) below.
		assertEquals(13, client.updateStream(stale));
		// An id that no space on the server has.
		stale.apiId = "404404";
		assertEquals(9, client.updateStream(stale));
		client.setAuthToken("not-a-token");
		assertEquals(2, client.createStream(space));
	}

	@Test
	public void fileTypeTheAccountMayNotUploadIsRefused() throws Exception {
		LorreBexApiClient client = signedIn();
		CatchObject note = new CatchObject();
		note.type = "note";
		note.text = "Files";
		// Creating the note first fills note.apiId, which the attachments use as their parent.
		assertEquals(1, client.createObject(note, "sync"));
		// Both attachments carry the same two bytes, so only the declared content type and the
		// file suffix differ between the refused upload (12) and the accepted one.
		assertEquals(12, client.createObject(attachment(note, "application/x-msdownload", ".exe"), "sync"));
		assertEquals(1, client.createObject(attachment(note, "image/png", ".png"), "sync"));
	}

	private static CatchObject attachment(CatchObject note, String contentType, String suffix) throws Exception {
		CatchObject file = new CatchObject();
		file.type = "attachment";
		file.parentApiId = note.apiId;
		file.contentType = contentType;
		file.data = File.createTempFile("file", suffix);
		try (FileOutputStream out = new FileOutputStream(file.data)) {
			out.write(new byte[] { 'M', 'Z' });
		}
		return file;
	}

	/**
	 * None of these results are checked here, since the first test covers them. A fresh numbered
	 * email keeps every call from hitting the email-taken case.
	 */
	private LorreBexApiClient signedIn() {
		LorreBexApiClient client = new LorreBexApiClient(app);
		StringBuffer ticket = new StringBuffer();
		StringBuffer code = new StringBuffer();
		StringBuffer token = new StringBuffer();
		client.getLoginTicket(ticket);
		client.registerAccount("user" + (++accounts) + "@example.com", "secret", null, "YOUR_CLIENT_ID", ticket.toString(),
				true, code);
		client.fetchAccessToken(code.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
		// Without this the client holds no token, and the calls that follow would not be made as
		// the new account.
		client.setAuthToken(token.toString());
		return client;
	}
}
