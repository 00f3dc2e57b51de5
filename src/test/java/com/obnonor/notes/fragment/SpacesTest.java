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
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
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
 * Spaces (job 12): a space made on the create screen becomes a stream row made by the user; the
 * create cell of the spaces list lets a free account make at most three spaces of its own; the
 * space menu renames, colours and deletes the open space, and dragging a space stores the new order.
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
	public void spaceMenuRenamesColoursAndDeletesAndDragReorders() throws Exception {
		long[] ids = addOwnSpaces(3);
		Notes notes = startNotes();
		SpacesList spaces = (SpacesList) notes.getSupportFragmentManager().findFragmentById(R.id.space_list_fragment);
		open(spaces, ids[1]);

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

		spaces.c(0, 2); // the drop of the first space below the third
		idle();
		assertEquals("2", column(ids[0], "stream_position"));
		assertEquals("0", column(ids[1], "stream_position"));

		shadowOf(notes).clickMenuItem(R.id.menu_item_delete_space);
		idle();
		AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(column(ids[1], "stream_name"));
	}

	private static void open(SpacesList spaces, long id) throws Exception {
		idle();
		ListView list = spaces.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == id) {
				list.performItemClick(adapter.getView(i, null, list), i, id);
			}
		}
		idle();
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
