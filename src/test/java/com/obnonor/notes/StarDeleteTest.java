package com.obnonor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.lorrebex.widget.CommentView;
import com.lorrebex.widget.NovaBottombar;
import com.lorrebex.widget.TouchToEditText;
import com.obnonor.notes.fragment.Note;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Editing, sharing, starring, commenting on and deleting an open note from the bottom bar:
 * an edited text is saved to the provider and shared as it now reads by the share icon, and the
 * attach icon opens the attach bar; the star icon marks the note starred in the provider; delete asks
 * first and, confirmed, the note is gone from the notes and its pane closes. A comment added under
 * the note and ended with the keyboard's Done is stored as the note's comment. The share and star
 * icons lie on either side of the centre capture button, clear of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StarDeleteTest {

	@Test
	public void commentOnTheOpenNote() throws Exception {
		Uri note = newNote("Call the plumber");
		Notes notes = open(note);
		notes.findViewById(R.id.add_comment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CommentView comment = find(notes.getWindow().getDecorView());
		comment.getCommentText().setText("He comes on Monday");
		// the keyboard's Done
		comment.getCommentText().getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(comment.isInEditMode());
		for (int i = 0; i < 40 && comments(note) == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(NotesContract.COMMENTS_URI, ContentUris.parseId(note)), new String[] { "text" },
				null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("He comes on Monday", cursor.getString(0));
		}
	}

	@Test
	public void starThenDeleteTheOpenNote() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri note = newNote("Call the plumber");
		Notes notes = open(note);
		// the share and star icons lie clear of the centre capture button, one on each side
		int[] share = edges(notes, R.id.bottombar_share);
		int[] centre = edges(notes, R.id.burstpad_center);
		int[] star = edges(notes, R.id.bottombar_star);
		assertTrue(share[0] < share[1] && share[1] <= centre[0]);
		assertTrue(centre[1] <= star[0] && star[0] < star[1]);
		notes.findViewById(R.id.bottombar_star).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try (Cursor cursor = app.getContentResolver().query(note, new String[] { "annotation_starred" }, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
		}

		notes.findViewById(R.id.bottombar_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try (Cursor cursor = app.getContentResolver().query(NotesContract.NOTES_URI, new String[] { "_id" }, "_id = ?",
				new String[] { Long.toString(ContentUris.parseId(note)) }, null)) {
			assertEquals(0, cursor.getCount());
		}
		// the pane closes and the list shows again
		assertEquals(-1L, ((Note) notes.getSupportFragmentManager().findFragmentById(R.id.note_fragment)).getNoteId());
		assertEquals(0, ((NovaBottombar) notes.findViewById(R.id.bottombar)).getMode());
	}

	@Test
	public void editThenShareTheOpenNote() throws Exception {
		Uri note = newNote("Call the plumber");
		Notes notes = open(note);
		TouchToEditText text = (TouchToEditText) notes.getSupportFragmentManager().findFragmentById(R.id.note_fragment)
				.getView().findViewById(R.id.edit);
		text.setEditMode(true);
		text.setText("Call the plumber at nine");
		text.exitEditMode();
		for (int i = 0; i < 40 && !"Call the plumber at nine".equals(textOf(note)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Call the plumber at nine", textOf(note));
		// the share button reads the note as reloaded after the save
		Intent send = null;
		for (int i = 0; i < 40 && (send == null || !"Call the plumber at nine".equals(send.getStringExtra(Intent.EXTRA_TEXT))); i++) {
			Thread.sleep(50);
			notes.findViewById(R.id.bottombar_share).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			send = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Call the plumber at nine", send.getStringExtra(Intent.EXTRA_TEXT));

		// the attach icon opens the note's attach bar
		notes.findViewById(R.id.bottombar_attach).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notes.findViewById(R.id.bottombar_attach_photo).isShown());
	}

	private static String textOf(Uri note) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(note, new String[] { "text" }, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** A note with this text, past the first launch. */
	public static Uri newNote(String text) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preferences_help_version_shown",
				app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		ContentValues values = new ContentValues();
		values.put("text", text);
		return app.getContentResolver().insert(NotesContract.NOTES_URI, values);
	}

	/** Notes showing the note, as its VIEW link opens it. */
	public static Notes open(Uri note) {
		Notes notes = Robolectric.buildActivity(Notes.class, new Intent(Intent.ACTION_VIEW, note)
				.setClass(RuntimeEnvironment.getApplication(), Notes.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return notes;
	}

	/** The left and right edges of the activity's view with this id, on screen. */
	private static int[] edges(Notes notes, int id) {
		View view = notes.findViewById(id);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new int[] { at[0], at[0] + view.getWidth() };
	}

	private static int comments(Uri note) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(NotesContract.COMMENTS_URI, ContentUris.parseId(note)), null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private static CommentView find(View view) {
		if (view instanceof CommentView) {
			return (CommentView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CommentView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
