/*
 * Drives first-start paths by building activities and services from the intents earlier ones
 * recorded, as the system would hand them on. firstStartSlideshow() launches Notes and builds the
 * slideshow it starts instead. addWelcomeNotes() then takes the service the slideshow started,
 * runs it synchronously and checks the notes it leaves. Other tests cover the older sign-in
 * screen's reminder snooze and a migration flagged in the preferences, which Notes must hand to
 * Migrator before showing notes.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.lorrebex.signin.AddWelcomeNotes;
import com.lorrebex.signin.SignInActivity;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.TagsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * First launch: the launcher's first start shows the slideshow instead of the notes; backing
 * out of it leaves the welcome notes, and so does the one button of its footer, defer (no "No
 * thanks" beside it), which also opens the home screen; deferring the account reminder of the older
 * sign-in screen snoozes it for a week; a migration left by a database upgrade runs first.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstStartShowsTheSlideshowAndBackingOutLeavesWelcomeNotes() {
		SignInActivity signIn = firstStartSlideshow();
		// Backing out must still have started the welcome notes service, which addWelcomeNotes
		// takes next.
		signIn.onBackPressed();
		addWelcomeNotes(signIn);
	}

	@Test
	public void slideshowFooterOffersDeferAloneWhichLeavesWelcomeNotesAndTheHomeScreen() {
		SignInActivity signIn = firstStartSlideshow();
		// The footer must not have a never-again button at all, not merely hide it.
		assertNull(signIn.findViewById(R.id.never_again));
		signIn.findViewById(R.id.defer).performClick();
		// Runs any work the defer click posted before checking that the screen finished.
		ShadowLooper.idleMainLooper();
		assertTrue(signIn.isFinishing());
		addWelcomeNotes(signIn);
		Intent home = shadowOf(signIn).getNextStartedActivity();
		assertEquals(Notes.class.getName(), home.getComponent().getClassName());
		// The default is false, so a missing extra fails this check too.
		assertTrue(home.getBooleanExtra("com.obnonor.notes.Notes.extra.HOME_SCREEN_ONBOARDING", false));
		// Building Notes from that intent must leave it open and start nothing, so the onboarding
		// flag keeps the slideshow from reopening.
		Notes notes = Robolectric.buildActivity(Notes.class, home).setup().get();
		assertFalse(notes.isFinishing());
		assertNull(shadowOf(notes).getNextStartedActivity());
	}

	@Test
	public void olderSignInScreenDeferredFromTheAccountReminderSnoozesItForAWeek() {
		Application app = RuntimeEnvironment.getApplication();
		Intent reminder = new Intent(SignIn.ACTION_DISAMBIGUATION).setClass(app, SignIn.class)
				.putExtra("com.obnonor.notes.SignIn.extra.ACCOUNT_REMINDER", true);
		SignIn signIn = Robolectric.buildActivity(SignIn.class, reminder).setup().get();
		signIn.findViewById(R.id.button_defer).performClick();
		long snoozedTill = PreferenceManager.getDefaultSharedPreferences(app).getLong("preferences_account_reminder_timestamp", 0L);
		// The check allows for time passing between the click and the check. For example, a week's
		// snooze stored at click time T is T+7d, and a check at T+δ needs T+7d > T+δ+6d, which
		// holds for any δ under a day.
		assertTrue(snoozedTill > System.currentTimeMillis() + 6 * DateUtils.DAY_IN_MILLIS);
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void pendingMigrationRunsBeforeTheNotesAndRebuildsTags() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("text", "Buy #apples");
		app.getContentResolver().insert(NotesContract.NOTES_URI, values);
		// Emptying the tags table means the tag found later can only come from the migration
		// rebuilding it out of the note's hashtag.
		app.getContentResolver().delete(TagsContract.TAGS_URI, null, null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("key_v15_migration_needed", true).putBoolean("key_v17_migration_needed", true).commit();

		// Built without a launch intent, Notes must start Migrator first because the flags are
		// set.
		Notes notes = Robolectric.buildActivity(Notes.class).setup().get();
		Intent migrate = shadowOf(notes).getNextStartedActivity();
		assertEquals(Migrator.class.getName(), migrate.getComponent().getClassName());
		Migrator migrator = Robolectric.buildActivity(Migrator.class, migrate).setup().get();
		// Waits at most 200 rounds of 20 ms while the migration runs, idling the main looper each
		// round.
		for (int i = 0; i < 200 && !migrator.isFinishing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(migrator.isFinishing());
		// A default of true makes a missing key fail too, so both flags must be stored as false.
		assertFalse(prefs.getBoolean("key_v15_migration_needed", true) || prefs.getBoolean("key_v17_migration_needed", true));
		assertEquals(Notes.class.getName(), shadowOf(migrator).getNextStartedActivity().getComponent().getClassName());
		try (Cursor c = app.getContentResolver().query(TagsContract.TAGS_URI, new String[] { "tag" }, null, null, null)) {
			// The rebuilt tag is stored without its '#'.
			assertTrue(c.moveToFirst());
			assertEquals("apples", c.getString(0));
		}
	}

	/** The launcher's first start of the notes, and the slideshow it opens instead. */
	private static SignInActivity firstStartSlideshow() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Notes.class);
		Notes notes = Robolectric.buildActivity(Notes.class, launch).setup().get();
		Intent slideshow = shadowOf(notes).getNextStartedActivity();
		assertEquals("com.lorrebex.signin.SignInActivity.action.SLIDESHOW", slideshow.getAction());
		// Notes finishes so that only the slideshow is on screen.
		assertTrue(notes.isFinishing());
		return Robolectric.buildActivity(SignInActivity.class, slideshow).setup().get();
	}

	/** Runs the welcome notes service the slideshow started, and finds its notes. */
	private static void addWelcomeNotes(SignInActivity signIn) {
		// Takes the recorded service start off the queue, so each test sees the start that its own
		// path made.
		Intent welcome = shadowOf(signIn).getNextStartedService();
		assertEquals(AddWelcomeNotes.class.getName(), welcome.getComponent().getClassName());
		Robolectric.buildIntentService(AddWelcomeNotes.class, welcome).create().handleIntent();
		ShadowLooper.idleMainLooper();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NotesContract.ALL_NOTES_URI, null, null, null, null)) {
			// Only a lower bound of two is checked, not the exact number of welcome notes.
			assertTrue(c.getCount() >= 2);
		}
	}
}
