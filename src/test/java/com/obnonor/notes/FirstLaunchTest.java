package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.lorrebex.signin.AddWelcomeNotes;
import com.lorrebex.signin.SignInActivity;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * First launch (job 1): the launcher's first start shows the slideshow instead of the notes, and
 * backing out of it leaves the welcome notes.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstStartShowsTheSlideshowAndBackingOutLeavesWelcomeNotes() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Notes.class);
		Notes notes = Robolectric.buildActivity(Notes.class, launch).setup().get();
		Intent slideshow = shadowOf(notes).getNextStartedActivity();
		assertEquals("com.lorrebex.signin.SignInActivity.action.SLIDESHOW", slideshow.getAction());
		assertTrue(notes.isFinishing());

		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, slideshow).setup().get();
		signIn.onBackPressed();
		Intent welcome = shadowOf(signIn).getNextStartedService();
		assertEquals(AddWelcomeNotes.class.getName(), welcome.getComponent().getClassName());
		Robolectric.buildIntentService(AddWelcomeNotes.class, welcome).create().handleIntent();
		ShadowLooper.idleMainLooper();
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI, null, null, null, null)) {
			assertTrue(c.getCount() >= 2);
		}
	}
}
