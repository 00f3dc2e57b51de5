/*
 * Before each test: starts a server, points the app at it, creates an account on it, saves the
 * same email locally and turns on passcode 1234. askPassword opens the lock screen in request
 * mode, taps "forgot", types a password and taps go. The check finishes off the test thread, so
 * each test polls while idling the main looper until the screen shows the outcome.
 */
package com.lorrebex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.localserver.NotesServer;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Passcode reset with the account password: on the lock screen "forgot" asks for the
 * password, which PasscodeResetTask checks against the local server; the right one removes the
 * passcode and unlocks, a wrong one says so and keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeResetTest {

	private final NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();
	private NotesServer server;

	@Before
	public void signUp() throws Exception {
		server = NotesServer.start(0);
		prefs().edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		// This is the password the right-password test types. The local account saved next has the
		// same email.
		server.store().createAccount("bo@example.org", "river-bend", "Bo", server.store().ticket());
		AccountPrefs account = AccountPrefs.from(app);
		account.email = "bo@example.org";
		account.loginType = "snaptic";
		account.authToken = "signed-in";
		account.savePreferences();
		// The passcode the reset should remove or keep.
		prefs().edit().putBoolean("noteprefs_use_passcode", true).putString("noteprefs_passcode", "1234").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void rightPasswordRemovesPasscodeAndUnlocks() throws Exception {
		Activity lock = askPassword("river-bend");
		// Up to 300 rounds of 50 ms, about 15 seconds. Idling hands the task's result to the
		// screen, and the loop stops as soon as the screen is finishing.
		for (int i = 0; i < 300 && !lock.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// A successful reset removes both the passcode and the flag that turns it on.
		assertNull(prefs().getString("noteprefs_passcode", null));
		assertFalse(prefs().getBoolean("noteprefs_use_passcode", true));
	}

	@Test
	public void wrongPasswordKeepsPasscode() throws Exception {
		Activity lock = askPassword("sea-bend");
		TextView header = (TextView) lock.findViewById(R.id.passcode_header);
		String wrong = app.getString(R.string.passcode_password_incorrect);
		// The same 15-second bound, waiting for the header to show the incorrect-password text.
		for (int i = 0; i < 300 && !wrong.equals(header.getText().toString()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(wrong, header.getText().toString());
		assertEquals("1234", prefs().getString("noteprefs_passcode", null));
		// After a wrong password the lock stays open, so the app is still locked.
		assertFalse(lock.isFinishing());
	}

	private Activity askPassword(String password) {
		Activity lock = Robolectric.buildActivity(Passcode.class,
				new Intent(Passcode.ACTION_REQUEST, null, app, Passcode.class)).setup().get();
		lock.findViewById(R.id.forgot_password_footer).performClick();
		((EditText) lock.findViewById(R.id.password)).setText(password);
		lock.findViewById(R.id.go).performClick();
		return lock;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
}
