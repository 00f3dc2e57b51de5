/*
 * Checks the passcode lock against the looper's simulated clock: ShadowLooper.idleMainLooper with
 * a duration moves time forward, so minutes pass at once. enter() types four digits and idles two
 * seconds, so the screen's response to the entry has run before the next assertion. The first test
 * sets the passcode, goes away for short and long times and unlocks again. The second test stores
 * the passcode directly and types wrong codes until the screen locks.
 */
package com.lorrebex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.ReminderPrefsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The passcode lock: a passcode set twice alike locks the app's screens when the app comes
 * back after a while, the right passcode unlocks, and ten wrong ones without an account lock entry
 * for ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

	private final NotesApplication app = (NotesApplication) RuntimeEnvironment.getApplication();

	@Test
	public void passcodeSetLocksTheAppOnReturnAndUnlocks() {
		// ACTION_SET asks for the code twice: the first entry picks it, the second confirms it.
		ActivityController<Passcode> setting = Robolectric.buildActivity(Passcode.class,
				new Intent(Passcode.ACTION_SET, null, app, Passcode.class)).setup();
		Activity set = setting.get();
		enter(set, "1234");
		enter(set, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals("1234", prefs().getString("noteprefs_passcode", null));
		assertTrue(set.isFinishing());
		// The setting screen is closed all the way before simulated time passes, as if the user
		// had left the app.
		setting.pause().stop().destroy();

		// back after two minutes: no lock yet, since settings promise five
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		ActivityController<ReminderPrefsActivity> early = Robolectric.buildActivity(ReminderPrefsActivity.class).setup();
		ShadowLooper.idleMainLooper();
		// Two minutes is under the five the settings promise, so the screen starts no passcode
		// request.
		assertNull(shadowOf(early.get()).getNextStartedActivity());
		early.pause().stop().destroy();

		// away for six minutes, then a screen of the app comes up
		ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
		// Eight simulated minutes have now passed since the passcode was set, so this screen
		// should ask for it.
		Activity screen = Robolectric.buildActivity(ReminderPrefsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(Passcode.ACTION_REQUEST, asked.getAction());
		// needsUnlock stays true until the right code is entered on the lock screen built from the
		// intent the screen started.
		assertTrue(app.needsUnlock());

		Activity lock = Robolectric.buildActivity(Passcode.class, asked).setup().get();
		enter(lock, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		assertFalse(app.needsUnlock());
	}

	@Test
	public void tenWrongPasscodesWithoutAccountLockEntryForTenMinutes() {
		// The passcode is written straight into the preferences instead of through the set flow,
		// and no account is saved.
		prefs().edit().putBoolean("noteprefs_use_passcode", true).putString("noteprefs_passcode", "1234").commit();
		Activity lock = Robolectric.buildActivity(Passcode.class,
				new Intent(Passcode.ACTION_REQUEST, null, app, Passcode.class)).setup().get();
		// Nine wrong entries leave the field usable. The tenth, just below, disables it.
		for (int i = 0; i < 9; i++) {
			enter(lock, "0000");
			assertTrue(entry(lock).isEnabled());
		}
		enter(lock, "0000");
		assertFalse(entry(lock).isEnabled());
		assertEquals(app.getString(R.string.passcode_passcode_incorrect_exceeded),
				((TextView) lock.findViewById(R.id.passcode_header)).getText().toString());
		// The stored value is read as the time entry opens again. It must lie between nine and ten
		// minutes ahead, so a stamp written up to a minute before this read still passes.
		long wait = prefs().getLong("noteprefs_passcode_timestamp_second", 0) - System.currentTimeMillis();
		assertTrue(wait > Duration.ofMinutes(9).toMillis() && wait <= Duration.ofMinutes(10).toMillis());
		assertFalse(lock.isFinishing());
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static EditText entry(Activity passcode) {
		return (EditText) passcode.findViewById(R.id.passcode_entry);
	}

	private static void enter(Activity passcode, String code) {
		entry(passcode).setText(code);
		// Gives any delayed work the screen schedules after an entry up to two seconds of
		// simulated time to run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}
}
