package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.lorrebex.sync.LocalServerSyncTest;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;
import com.obnonor.notes.provider.StreamsContract;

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
 * Sharing a space, the receiving side: the invite link sent by email, opened on a device
 * signed in as the invited person, claims the invite and makes them a member of the space; after
 * the sync that the claim starts, Leave on the space's people screen takes them out of the space on
 * the server and off the device.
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
	public void inviteLinkMakesTheInvitedPersonAMemberWhoMayLeave() throws Exception {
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
		String guestId = store.authenticate(guest).id;
		assertTrue(family.isMember(guestId));

		// the claim starts a sync, which brings the space; the guest leaves it from its people screen
		LocalServerSyncTest.sync(LocalServerSyncTest.startedLocalChangeSync());
		long space = localSpace(family.id);
		assertTrue(space > 1);
		Intent manage = new Intent("com.lorrebex.nova.People.action.MANAGE").setClass(app, People.class)
				.putExtra("com.lorrebex.nova.People.extra.SPACE_ID", space)
				.putExtra("com.lorrebex.nova.People.extra.SPACE_NAME", "Family")
				.putExtra("com.lorrebex.nova.People.extra.SPACE_IS_MINE", false);
		Activity people = Robolectric.buildActivity(People.class, manage).setup().get();
		FileAttachTest.settle();
		leaveButton(people.findViewById(R.id.contributors_list)).performClick();
		assertFalse("the tap waited for the server", people.isFinishing());
		for (int i = 0; i < 40 && family.isMember(guestId); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		FileAttachTest.settle();
		assertFalse("a member on the server still", family.isMember(guestId));
		assertEquals(-1, localSpace(family.id));
		assertTrue(people.isFinishing());
	}

	/** The device's row of the space with this server id, -1 when it has none. */
	private static long localSpace(String apiId) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(StreamsContract.STREAMS_URI,
				new String[] { "_id" }, "stream_api_id = ?", new String[] { apiId }, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** The visible Leave button among the contributor rows. */
	private static Button leaveButton(View list) {
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			Button button = (Button) ((ViewGroup) list).getChildAt(i).findViewById(R.id.contributor_button);
			if (button != null && button.getVisibility() == View.VISIBLE
					&& RuntimeEnvironment.getApplication().getString(R.string.stream_settings_contributor_button_leave).equals(button.getText().toString())) {
				return button;
			}
		}
		throw new AssertionError("no Leave button");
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
