package com.obnonor.notes;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sharing a space (job 13), the receiving side: the invite link sent by email, opened on a device
 * signed in as the invited person, claims the invite and makes them a member of the space.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareSpaceTest {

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
	public void inviteLinkMakesTheInvitedPersonAMember() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		Store store = server.store();
		String owner = signUp(app, "owner@example.com");
		String guest = signUp(app, "guest@example.com");
		Store.Account from = store.authenticate(owner);
		Store.Stream family = store.createStream(from, "Family", null, null, new java.util.HashMap<String, String>());
		Store.Invite invite = store.invite(from, "email", family.id, "guest@example.com", "Join us");

		AccountPrefs account = AccountPrefs.from(app);
		account.email = "guest@example.com";
		account.authToken = guest;
		account.loginType = "snaptic";
		account.savePreferences();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("catch://streams/invite/" + invite.id + "/" + invite.claimToken))
				.setClass(app, CatchURI.class);
		Robolectric.buildActivity(CatchURI.class, link).setup();
		for (int i = 0; i < 40 && !family.isMember(store.authenticate(guest).id); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(family.isMember(store.authenticate(guest).id));
	}

	/** An account made on the server, and its access token. */
	private static String signUp(Application app, String email) {
		LorreBexApiClient client = new LorreBexApiClient(app);
		StringBuffer ticket = new StringBuffer();
		StringBuffer code = new StringBuffer();
		StringBuffer token = new StringBuffer();
		client.getLoginTicket(ticket);
		client.registerAccount(email, "secret", null, "YOUR_CLIENT_ID", ticket.toString(), true, code);
		client.fetchAccessToken(code.toString(), "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", token);
		return token.toString();
	}
}
