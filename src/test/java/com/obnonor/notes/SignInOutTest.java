/*
 * Each test signs in through the sign-in form against its own local server, using an account
 * created directly in the server's store, and then adds one note. That shared starting point lets
 * the tests check the sign-up form, signing out while keeping or clearing notes, and the prompt to
 * sign in again after the server refuses a token. The `@Before` method starts the server and
 * stores its host in the default shared preferences, and the `@After` method stops it. Helpers
 * build the sign-in screen for an action, read a view's text and count the notes. `started` skips
 * past unrelated activity starts to find the one with the wanted action.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.signin.SignInActivity;
import com.lorrebex.sync.SyncService;
import com.obnonor.localserver.NotesServer;
import com.obnonor.notes.preferences.NotePreferencesActivity;
import com.obnonor.notes.provider.NotesContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sign in by email to an account on the local server: the sign-in screen started for
 * action SIGN_IN shows the sign-in form, whose button signs in with the typed address and password
 * (and SIGN_UP shows the sign-up form); then sign out from the settings, whose dialog offers to keep
 * the notes or clear them (ClearNotes); a token that the server refuses in a sync asks the user to
 * sign in again.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInOutTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private NotesServer server;
	/**
	 * The server's id for the account, kept as a string; `Long.parseLong` turns it into the long
	 * that `AccountPrefs.userId` and the last-user-id preference hold.
	 */
	private String userId;

	@Before
	public void signIn() throws Exception {
		server = NotesServer.start(0);
		// Turning on the server option and storing `server.host()` under the server key points the
		// app's client at this server; `commit()` writes at once, before the form is built.
		prefs().edit().putBoolean("preferences_show_server_option", true)
				.putString(app.getString(R.string.pref_key_server), server.host()).commit();
		// The account is made with a ticket from the store itself, so the form below only has to
		// sign in, not register.
		server.store().createAccount("cy@example.org", "hill-top", "Cy", server.store().ticket());
		userId = server.store().accountByEmail("cy@example.org").id;
		// The SIGN_IN and SIGN_UP forms share view ids, so the header text is the only way to tell
		// that this is the sign-in form.
		SignInActivity form = form("com.lorrebex.signin.SignInActivity.action.SIGN_IN");
		assertEquals(app.getString(R.string.sign_in_header_text), text(form, R.id.sign_in_header_text));
		((EditText) form.findViewById(R.id.sign_up_email)).setText("cy@example.org");
		((EditText) form.findViewById(R.id.sign_up_password)).setText("hill-top");
		// The sign-in form reuses the `sign_up_*` field ids and `button_sign_up`.
		form.findViewById(R.id.button_sign_up).performClick();
		// Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper so that work
		// posted by the sign-in request runs; the loop stops as soon as the account is registered.
		for (int i = 0; i < 200 && !AccountPrefs.from(app).isRegistered(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		FileAttachTest.settle();
		assertTrue(form.isFinishing());
		AccountPrefs account = AccountPrefs.from(app);
		assertTrue(account.isRegistered());
		assertEquals("cy@example.org", account.email);
		assertEquals(Long.parseLong(userId), account.userId);
		ContentValues values = new ContentValues();
		values.put("text", "Walk the hill");
		// Exactly one note exists after setup: `signOutKeepingNotes` expects it to survive, and
		// `signOutClearingNotes` expects the count to reach 0.
		app.getContentResolver().insert(NotesContract.NOTES_URI, values);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void signUpActionOpensTheSignUpForm() {
		SignInActivity form = form("com.lorrebex.signin.SignInActivity.action.SIGN_UP");
		assertEquals(app.getString(R.string.sign_up_header_text), text(form, R.id.sign_in_header_text));
		assertEquals(app.getString(R.string.sign_up_button), text(form, R.id.button_sign_up));
	}

	@Test
	public void signOutKeepingNotes() {
		// The negative button is the one labelled "Keep notes", as `signOutAnswering` asserts.
		signOutAnswering(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(AccountPrefs.from(app).isRegistered());
		assertEquals(1, notes());
		// `-1` is the default, so the test passes only if sign-out stored the signed-out user's id
		// under `preferences_last_user_id`.
		assertEquals(Long.parseLong(userId), prefs().getLong("preferences_last_user_id", -1));
	}

	@Test
	public void signOutClearingNotes() throws Exception {
		PreferenceActivity settings = signOutAnswering(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AccountPrefs.from(app).isRegistered());
		// Robolectric records activity starts without running them, so the `ClearNotes` intent is
		// taken from the settings activity and built by hand.
		Intent clear = shadowOf(settings).getNextStartedActivity();
		assertEquals(ClearNotes.class.getName(), clear.getComponent().getClassName());
		ClearNotes clearing = Robolectric.buildActivity(ClearNotes.class, clear).setup().get();
		for (int i = 0; i < 100 && notes() > 0; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, notes());
	}

	@Test
	public void refusedTokenAsksToSignInAgain() throws Exception {
		AccountPrefs account = AccountPrefs.from(app);
		// A token the server refuses; the user-initiated sync that follows must then start the
		// REAUTHENTICATE action.
		account.authToken = "expired";
		account.savePreferences();
		Intent sync = new Intent(app, SyncService.class).setAction("com.obnonor.intent.action.SYNC")
				.putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true);
		// `handleIntent()` runs the service's work on the test thread, so the sync has finished
		// when it returns.
		Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
		ShadowLooper.idleMainLooper();
		Intent reauth = started("com.obnonor.notes.NotePreferences.REAUTHENTICATE");

		// By the time the reauthentication screen is up, the account is no longer registered and
		// the dialog titled with the reauth title is showing.
		Robolectric.buildActivity(NotePreferencesActivity.class, reauth.setClass(app, NotePreferencesActivity.class)).setup();
		assertFalse(AccountPrefs.from(app).isRegistered());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.noteprefs_dialog_reauth_title), shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(started("com.lorrebex.signin.SignInActivity.action.SLIDESHOW"));
	}

	/** The next started activity with this action, past others (the sign-in's own start of the notes). */
	private Intent started(String action) {
		Intent next;
		// The empty loop body discards started activities until one matches the action; it returns
		// null if the queue runs out first.
		while ((next = shadowOf(app).getNextStartedActivity()) != null && !action.equals(next.getAction())) {
		}
		return next;
	}

	/**
	 * Opens the settings screen, calls the logout preference's click listener directly and clicks
	 * the given dialog button; the settings activity is returned so callers can read the
	 * activities it started.
	 */
	private PreferenceActivity signOutAnswering(int button) {
		PreferenceActivity settings = Robolectric.buildActivity(NotePreferencesActivity.class,
				new Intent("com.obnonor.notes.NotePreferences.SETTINGS").setClass(app, NotePreferencesActivity.class))
				.setup().get();
		Preference logout = settings.findPreference(app.getString(R.string.pref_key_logout));
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Keep notes", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** The sign-in screen as the app starts it for this action. */
	private SignInActivity form(String action) {
		SignInActivity form = Robolectric.buildActivity(SignInActivity.class, new Intent(action).setClass(app, SignInActivity.class))
				.setup().get();
		// Idling lets work that creating the screen posted to the main looper finish before its
		// views are read.
		ShadowLooper.idleMainLooper();
		return form;
	}

	private static String text(SignInActivity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	private int notes() {
		try (Cursor c = app.getContentResolver().query(NotesContract.NOTES_URI, new String[] { "_id" }, null, null, null)) {
			return c.getCount();
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
}
