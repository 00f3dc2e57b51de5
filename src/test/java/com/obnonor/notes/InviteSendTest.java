/*
 * Drives the people screen against an in-process local server, started for each test instance and
 * stopped after each test. The first test seeds the server's store with an account, a login token
 * and a stream. It then stores matching credentials and a local space row so the screen's requests
 * reach that stream, and checks both the invite on the server and the resend button on a reopened
 * screen. The second test shows the contact-address chooser directly on the screen and picks an
 * item. Background work is observed through waitFor, which alternates sleeps with draining the
 * main looper.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.provider.StreamsContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sending a space invite by email: the people screen (People.action.MANAGE) of a space
 * sends the typed address, and the invite reaches the local server for that space; the pending
 * invite, listed when the screen opens again, can be resent. An address picked among a contact's
 * addresses goes into the address field.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteSendTest {

	/**
	 * A field initializer runs once per test because JUnit creates a new instance for each test
	 * method; port 0 lets the server choose a free port, so its address is always read from
	 * server.host().
	 */
	private final NotesServer server = start();

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void invitedAddressReachesTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Turning on the server option and writing the server key points the app at server.host()
		// instead of its default; commit writes synchronously, so the screen sees the values when
		// it is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		Store store = server.store();
		store.createAccount("host@example.com", "secret", "Host", store.ticket());
		Store.Account host = store.accountByEmail("host@example.com");
		// The token comes from a real login on the store, so the app's requests authenticate as
		// the host account that owns Club.
		String token = store.accessToken(store.login("host@example.com", "secret", store.ticket()));
		Store.Stream club = store.createStream(host, "Club", null, null, new HashMap<String, String>());
		AccountPrefs account = AccountPrefs.from(app);
		account.email = host.email;
		account.authToken = token;
		account.loginType = "snaptic";
		account.savePreferences();
		ContentValues values = new ContentValues();
		values.put("stream_name", "Club");
		values.put("stream_api_id", club.id);
		// The local stream row links the space id passed in the intent to the server's stream
		// through stream_api_id; the invite's streamId is later asserted to be club.id, which
		// depends on this mapping.
		long space = ContentUris.parseId(app.getContentResolver().insert(StreamsContract.STREAMS_URI, values));

		Intent manage = new Intent("com.lorrebex.nova.People.action.MANAGE").setClass(app, People.class)
				.putExtra("com.lorrebex.nova.People.extra.SPACE_ID", space)
				.putExtra("com.lorrebex.nova.People.extra.SPACE_NAME", "Club")
				.putExtra("com.lorrebex.nova.People.extra.SPACE_IS_MINE", true);
		Activity people = Robolectric.buildActivity(People.class, manage).setup().get();
		((EditText) people.findViewById(R.id.enter_email)).setText("friend@example.com");
		people.findViewById(R.id.send_invite).performClick();
		// Sending runs off the main thread and reaches the server asynchronously, so the store is
		// polled rather than read at once.
		waitFor(() -> !store.invites().isEmpty());
		List<Store.Invite> invites = store.invites();
		assertEquals(1, invites.size());
		assertEquals("friend@example.com", invites.get(0).email);
		assertEquals(club.id, invites.get(0).streamId);

		// A fresh activity is built so the pending list is loaded when the screen opens, not
		// carried over from the first instance.
		people = Robolectric.buildActivity(People.class, manage).setup().get();
		ViewGroup pending = (ViewGroup) people.findViewById(R.id.pending_contributors_list);
		// The first pending invite is read from child 1, so the list holds one view before it;
		// waiting for more than one child waits until that invite's row is shown.
		waitFor(() -> pending.getChildCount() > 1);
		Button resend = (Button) pending.getChildAt(1).findViewById(R.id.contributor_button);
		String resendText = app.getString(R.string.stream_settings_contributor_button_resend_invite);
		assertEquals(resendText, resend.getText().toString());
		resend.performClick();
		// Right after the tap the label is unchanged and the button is disabled, showing that the
		// resend runs in the background and the button stays blocked until the reply arrives.
		assertEquals("the tap waited for the server", resendText, resend.getText().toString());
		assertFalse(resend.isEnabled());
		waitFor(() -> !resendText.equals(resend.getText().toString()));
		assertEquals(app.getString(R.string.stream_settings_contributor_button_resend_invite_success), resend.getText().toString());
	}

	@Test
	public void addressPickedAmongAContactsAddressesGoesIntoTheField() {
		Activity people = Robolectric.buildActivity(People.class,
				new Intent("com.lorrebex.nova.People.action.MANAGE").setClass(RuntimeEnvironment.getApplication(), People.class)).setup().get();
		// the chooser that LoadContactEmailsTask opens for a contact with several addresses
		CatchDialogFragment chooser = CatchDialogFragment.newInstance(15);
		// The arguments are filled before show, so the dialog is built from these two addresses;
		// picking index 1 below tells a correct pick apart from a fallback to the first address.
		chooser.getArguments().putStringArray("email_addresses", new String[] { "ann@home.example", "ann@work.example" });
		chooser.show(((People) people).getSupportFragmentManager(), "dialog");
		// Idling the main looper lets the fragment transaction run, so the dialog exists before
		// getLatestAlertDialog is asked for it.
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("ann@work.example", ((EditText) people.findViewById(R.id.enter_email)).getText().toString());
	}

	/** Lets the screen's background tasks run, for up to 5 s, until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, about 5 s; the method returns quietly on timeout, so the
		// assertion after each call is what reports a failure.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static NotesServer start() {
		try {
			return NotesServer.start(0);
		} catch (Exception e) {
			// Wrapping the failure as an AssertionError lets the field initializer, which cannot
			// throw checked exceptions, report a server that fails to start.
			throw new AssertionError(e);
		}
	}
}
