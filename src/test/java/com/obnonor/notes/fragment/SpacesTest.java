package com.obnonor.notes.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obnonor.notes.CreateSpace;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Spaces: a space made on the create screen becomes a stream row made by the user; the
 * create cell of the spaces list lets a free account make at most three spaces of its own; a space
 * dragged by a long press on its row to another place stores the new order, a tap on a space's row
 * opens its notes, and the space menu renames, colours and deletes the open space.
 */
@RunWith(RobolectricTestRunner.class)
public class SpacesTest {

	@Test
	public void createScreenSavesTheNamedSpace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CreateSpace activity = Robolectric.buildActivity(CreateSpace.class, new Intent(app, CreateSpace.class)).setup().get();
		idle();
		((EditText) activity.findViewById(R.id.space_name)).setText("Garden");
		shadowOf(activity).clickMenuItem(R.id.menu_item_done);
		// the space's row comes before its contributor row; the screen closes after both
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(activity.isFinishing());
		try (Cursor c = app.getContentResolver().query(StreamsContract.STREAMS_URI, null, "stream_name = ?", new String[] { "Garden" }, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(1, c.getLong(c.getColumnIndexOrThrow("stream_created_by")));
		}
	}

	@Test
	public void freeAccountWithThreeOwnSpacesGetsTheLimitDialog() throws Exception {
		addOwnSpaces(3);
		Notes notes = startNotes();
		clickCreateCell(notes);
		assertNull(shadowOf(notes).getNextStartedActivity());
		CatchDialogFragment dialog = (CatchDialogFragment) notes.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(31, dialog.getArguments().getInt("id"));
	}

	@Test
	public void freeAccountWithTwoOwnSpacesOpensTheCreateScreen() throws Exception {
		addOwnSpaces(2);
		Notes notes = startNotes();
		clickCreateCell(notes);
		Intent started = shadowOf(notes).getNextStartedActivity();
		assertEquals(CreateSpace.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void dragReordersThenTapOpensASpaceForItsMenu() throws Exception {
		long[] ids = addOwnSpaces(3);
		Notes notes = startNotes();
		SpacesList spaces = (SpacesList) notes.getSupportFragmentManager().findFragmentById(R.id.space_list_fragment);
		idle();
		ListView list = spaces.getListView();
		// the first space held and dropped on the third
		long t = touch(list, MotionEvent.ACTION_DOWN, 0, 0, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(list, MotionEvent.ACTION_MOVE, 2, t, 0);
		touch(list, MotionEvent.ACTION_UP, 2, t, 20);
		idle();
		assertEquals("2", column(ids[0], "stream_position"));
		assertEquals("0", column(ids[1], "stream_position"));

		t = touch(list, MotionEvent.ACTION_DOWN, 0, 0, 0); // now the second space's row
		touch(list, MotionEvent.ACTION_UP, 0, t, 50);
		idle();
		assertEquals(ids[1], ((NoteList) notes.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment)).getLoadedSpaceId());

		shadowOf(notes).clickMenuItem(R.id.menu_item_rename_space);
		idle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(android.R.id.edit)).setText("Holidays");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Holidays", column(ids[1], "stream_name"));

		shadowOf(notes).clickMenuItem(R.id.menu_item_change_space_color);
		idle();
		swatches(notes.findViewById(R.id.color_picker), new ArrayList<View>()).get(3).performClick(); // base_3
		idle();
		assertEquals("base_3", column(ids[1], "stream_color_code"));

		shadowOf(notes).clickMenuItem(R.id.menu_item_delete_space);
		idle();
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(column(ids[1], "stream_name"));
	}

	/**
	 * A finger event at the centre of the list's row at this position, the given ms from now, in the
	 * touch that went down at down (0: this event starts it); returns the touch's down time.
	 */
	private static long touch(ListView list, int action, int position, long down, long after) {
		if (down == 0 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())) {
			list.setSelection(position); // the list scrolled past the row: scrolled back, as a finger would first
			ShadowLooper.idleMainLooper();
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long t = down == 0 ? SystemClock.uptimeMillis() : down;
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + after, action,
				row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
		return t;
	}

	/** The column of the space, null when the space is gone. */
	private static String column(long id, String name) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(StreamsContract.STREAMS_URI,
				new String[] { name }, "streams._id = ?", new String[] { Long.toString(id) }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	private static long[] addOwnSpaces(int count) {
		Application app = RuntimeEnvironment.getApplication();
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ContentValues values = new ContentValues();
			values.put("stream_name", "Space " + i);
			values.put("stream_created_by", 1);
			values.put("stream_position", i);
			ids[i] = ContentUris.parseId(app.getContentResolver().insert(StreamsContract.STREAMS_URI, values));
		}
		return ids;
	}

	private static Notes startNotes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preferences_help_version_shown", version).commit();
		return Robolectric.buildActivity(Notes.class, new Intent(app, Notes.class)).setup().get();
	}

	private static void clickCreateCell(Notes notes) throws Exception {
		SpacesList spaces = (SpacesList) notes.getSupportFragmentManager().findFragmentById(R.id.space_list_fragment);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = spaces.getListView();
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	/** The clickable swatches of the colour picker, in palette order. */
	private static List<View> swatches(View view, List<View> found) {
		if (view.hasOnClickListeners()) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				swatches(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
