/*
 * Builds the settings activity and triggers preferences by key through their click listeners, then
 * checks the intent each one starts. For feedback, the dialog the click shows is filled and
 * confirmed, and the mail intent carries the typed message. click() idles the main looper after
 * each listener, so posted work has started its activity before the test reads it.
 */
package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import com.obnonor.notes.preferences.NotePreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Feedback and help from the settings screen: the feedback item asks for a message and
 * opens a mail to the feedback address with it; FAQ, terms and privacy open their pages in a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@SuppressWarnings("deprecation")
	@Test
	public void feedbackMailsAndHelpLinksOpenPages() {
		NotePreferencesActivity settings = Robolectric.buildActivity(NotePreferencesActivity.class).setup().get();

		// The feedback listener shows a dialog, which is then fetched as the latest alert dialog.
		click(settings, R.string.pref_key_feedback);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.feedback_text)).setText("Sync is slow");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the positive button lets any posted work start the mail before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:" + settings.getString(R.string.feedback_email_address), mail.getDataString());
		// Only the start of the body is checked: the typed message, a blank line and a "----"
		// separator line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sync is slow\n\n----\n"));

		assertOpens(settings, R.string.pref_key_about, R.string.catch_android_faq_url);
		assertOpens(settings, R.string.pref_key_terms, R.string.catch_terms_of_use_url);
		assertOpens(settings, R.string.pref_key_privacy, R.string.catch_privacy_url);
	}

	/**
	 * getNextStartedActivity takes each started intent off the queue, so each call sees the intent
	 * from its own click, in call order.
	 */
	private static void assertOpens(NotePreferencesActivity settings, int key, int url) {
		click(settings, key);
		Intent view = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(settings.getString(url), view.getDataString());
	}

	@SuppressWarnings("deprecation")
	private static void click(NotePreferencesActivity settings, int key) {
		Preference item = settings.findPreference(settings.getString(key));
		// Calls the listener the screen registered directly, without a list view to click in.
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
