/*
 * Runs the referral screen against a local server started for each test and stopped afterwards.
 * The test points the app at that server and creates an account whose token it stores as the app's
 * login. It resolves SEND_REFERRALS through the manifest to build the screen and sends three
 * comma-separated entries. It then checks the server's invites, the text left in the field, and
 * the Web intent from the FAQ link.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.localserver.NotesServer;
import com.obnonor.localserver.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Referrals: the SEND_REFERRALS action opens the referral screen; sending a list of
 * addresses makes one email invite per good address on the local server and hands the bad one back
 * in the field; the FAQ link opens the server's referral page in Web.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferralsTest {

	/**
	 * A new server for each test instance; port 0 lets it choose a free port, so server.host() is
	 * read for both the preferences and the FAQ check.
	 */
	private final NotesServer server = startServer();

	private static NotesServer startServer() {
		try {
			return NotesServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void sendsOneInvitePerAddressAndOpensTheFaq() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		Store store = server.store();
		String token = store.accessToken(store.createAccount("ann@example.org", "secret", "Ann", store.ticket()));
		AccountPrefs account = AccountPrefs.from(app);
		account.email = "ann@example.org";
		account.authToken = token;
		account.loginType = "snaptic";
		account.savePreferences();

		Intent send = new Intent(Referrals.ACTION_SEND_REFERRALS).setPackage(app.getPackageName());
		// MATCH_ALL also finds an activity whose filter lacks the DEFAULT category; the resolved
		// class name is then loaded, so the test does not fix which activity answers.
		ResolveInfo target = app.getPackageManager().resolveActivity(send, PackageManager.MATCH_ALL);
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Activity screen = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), send)
				.setup().get();
		EditText emails = (EditText) screen.findViewById(R.id.enter_emails);
		// Two good addresses with a bad entry between them; the expected outcome is two invites in
		// the same order and only the bad entry left in the field.
		emails.setText("bob@example.org, not-an-address, cy@example.org");
		screen.findViewById(R.id.send_referrals).performClick();
		// Polls up to 100 times 50 ms, about 5 s, for both invites; the main looper is drained
		// once afterwards so the screen can update the field from the reply.
		for (int i = 0; i < 100 && store.invites().size() < 2; i++) {
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();

		List<Store.Invite> invites = store.invites();
		assertEquals(2, invites.size());
		assertEquals("bob@example.org", invites.get(0).email);
		assertEquals("cy@example.org", invites.get(1).email);
		// The first invite's sender must be the account that the stored token authenticates as.
		assertEquals(store.authenticate(token).id, invites.get(0).fromUserId);
		assertEquals("not-an-address", emails.getText().toString());

		screen.findViewById(R.id.referrals_faq).performClick();
		Intent faq = shadowOf(screen).getNextStartedActivity();
		assertEquals(Web.class.getName(), faq.getComponent().getClassName());
		// The FAQ page must be on the configured server's host, so the link is built from the
		// server preference rather than a fixed address.
		assertEquals(server.host(), faq.getData().getAuthority());
		assertEquals("/referrals", faq.getData().getPath());
	}
}
