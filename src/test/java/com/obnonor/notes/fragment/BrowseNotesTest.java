/*
 * Robolectric tests of the note list for one space. Before each test, Home and Work spaces are
 * added through the streams provider. Home gets three notes: banana starred, Apple, and date owned
 * by another member; Work gets one starred note. Preferences set the sort to alphabetical
 * ascending. Each test drives either the Notes activity through its spaces list or the Search
 * activity with a space extra. It waits with settle and then compares the note adapter's item ids,
 * in order, against the expected notes.
 */
package com.obnonor.notes.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Browsing notes by space: tapping a space on the home screen lists its notes in the chosen
 * sort order; in a space's list the star, author and tag filters narrow it. A note swiped out of the
 * list comes back on undo, and is deleted once the undo offer is gone; the undo offer of the user's
 * own note says it is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseNotesTest {

	/**
	 * JUnit makes a new instance per test, so these are filled fresh by notesInTwoSpaces each
	 * time.
	 */
	private Application app;
	/**
	 * home is the space every test lists; apple, banana and date are its notes, compared by id
	 * against the adapter.
	 */
	private long home;
	private long apple;
	private long banana;
	private long date;

	@Before
	public void notesInTwoSpaces() throws Exception {
		app = RuntimeEnvironment.getApplication();
		home = addSpace("Home");
		long work = addSpace("Work");
		banana = addNote("banana", home, 1, -1);
		apple = addNote("Apple", home, 0, -1);
		// Only date gets an owner, so the me filter drops it; 42 stands for a member other than
		// the user.
		date = addNote("date", home, 0, 42);
		addNote("cherry", work, 1, -1);
		// Stores the installed version code under the help-shown key and picks alphabetical
		// ascending sort; commit writes synchronously before any activity is built.
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preferences_help_version_shown", version)
				.putString(app.getString(R.string.pref_key_sort_order), "noteprefs_sort_order_alpha_asc").commit();
	}

	@Test
	public void tappingASpaceListsItsNotesInSortOrder() throws Exception {
		Notes notes = Robolectric.buildActivity(Notes.class, new Intent(app, Notes.class)).setup().get();
		SpacesList spaces = (SpacesList) notes.getSupportFragmentManager().findFragmentById(R.id.space_list_fragment);
		settle();
		ListView list = spaces.getListView();
		ListAdapter adapter = list.getAdapter();
		// The Home row is found by item id, not by position, so other rows or cells in the adapter
		// do not matter; performItemClick gets a freshly built row view.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == home) {
				list.performItemClick(adapter.getView(i, null, list), i, home);
			}
		}
		settle();
		NoteList noteList = (NoteList) notes.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		// Alphabetical ascending gives Apple, banana, date; cherry belongs to Work and is absent.
		assertArrayEquals(new long[] { apple, banana, date }, ids(noteList));
	}

	@Test
	public void filtersNarrowTheSpaceList() throws Exception {
		Intent view = new Intent("com.lorrebex.intent.action.VIEW").setClass(app, Search.class)
				.putExtra("com.lorrebex.nova.Search.extra.SPACE", home);
		Search search = Robolectric.buildActivity(Search.class, view).setup().get();
		NoteList list = (NoteList) search.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		settle();
		assertArrayEquals(new long[] { apple, banana, date }, ids(list));

		// The me filter keeps notes without another owner, so date drops out.
		list.meFilterButton.performClick();
		settle();
		assertArrayEquals(new long[] { apple, banana }, ids(list));

		// A second click turns the me filter off again, so only the star filter applies next.
		list.meFilterButton.performClick();
		// banana is the only starred Home note.
		list.starFilterButton.performClick();
		settle();
		assertArrayEquals(new long[] { banana }, ids(list));

		// The tag filter opens a dialog fragment tagged "dialog" instead of filtering at once; its
		// arguments carry the dialog id and the current space.
		list.tagFilterButton.performClick();
		settle();
		CatchDialogFragment picker = (CatchDialogFragment) search.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals(12, picker.getArguments().getInt("id"));
		assertEquals(home, picker.getArguments().getLong("stream_id"));
	}

	@Test
	public void noteWithoutTextIsListed() throws Exception {
		// A note with null text is listed, and it sorts ahead of Apple.
		long blank = addNote(null, home, 0, -1);
		Intent view = new Intent("com.lorrebex.intent.action.VIEW").setClass(app, Search.class)
				.putExtra("com.lorrebex.nova.Search.extra.SPACE", home);
		Search search = Robolectric.buildActivity(Search.class, view).setup().get();
		NoteList list = (NoteList) search.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		settle();
		assertArrayEquals(new long[] { blank, apple, banana, date }, ids(list));
	}

	@Test
	public void swipedNoteIsDeletedUnlessUndone() throws Exception {
		Intent view = new Intent("com.lorrebex.intent.action.VIEW").setClass(app, Search.class)
				.putExtra("com.lorrebex.nova.Search.extra.SPACE", home);
		Search search = Robolectric.buildActivity(Search.class, view).setup().get();
		NoteList list = (NoteList) search.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		settle();
		// rows below the search header: apple, banana, then date of another member
		swipe(list.getListView(), 2);
		// A second of looper time lets the swipe finish and banana leave the adapter while the
		// undo offer is still showing.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertArrayEquals(new long[] { apple, date }, ids(list));
		// The undo bar's first child is its caption and its second is the undo control.
		PopupWindow undo = shadowOf(app).getLatestPopupWindow();
		ViewGroup bar = (ViewGroup) undo.getContentView();
		// banana has no owner, so the caption is the one for the user's own note.
		assertEquals(app.getString(R.string.swipe_note_caption_deleted), ((TextView) bar.getChildAt(0)).getText().toString());
		bar.getChildAt(1).performClick();
		assertArrayEquals(new long[] { apple, banana, date }, ids(list));

		// This time the ten settle rounds run with no undo, long enough for the offer to go and
		// the delete to reach the provider.
		swipe(list.getListView(), 2);
		settle();
		assertArrayEquals(new long[] { apple, date }, ids(list));
		// The row must be gone from the notes table itself, not just from the list.
		try (Cursor c = app.getContentResolver().query(NotesContract.NOTES_URI, new String[] { "_id" }, "_id = ?",
				new String[] { Long.toString(banana) }, null)) {
			assertEquals(0, c.getCount());
		}
	}

	/** A finger drawn across most of the list's row at this position, left to right. */
	private static void swipe(ListView list, int position) {
		// ListView only holds views for visible rows, so the child index is the position minus the
		// first visible one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The x points run from near the left edge through 40% to 90% of the list width, all on
		// the row's vertical centre, with events 20 ms apart under one down time.
		float[] xs = { 10, list.getWidth() * 0.4f, list.getWidth() * 0.9f };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xs[1], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, xs[2], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, xs[2], y, 0));
	}

	private static long[] ids(NoteList list) {
		// Ids are read straight from the fragment's note adapter, in display order.
		long[] ids = new long[list.noteAdapter.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.noteAdapter.getItemId(i);
		}
		return ids;
	}

	/**
	 * Ten rounds of a 30 ms real sleep plus a second of main looper time, about 300 ms of wall
	 * time, so background loads can deliver and the main thread can handle them.
	 */
	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	private long addSpace(String name) {
		ContentValues values = new ContentValues();
		values.put("stream_name", name);
		values.put("stream_created_by", 1);
		return ContentUris.parseId(app.getContentResolver().insert(StreamsContract.STREAMS_URI, values));
	}

	/**
	 * owner -1 marks the user's own note, which gets no owner columns; starred is stored as
	 * annotation_starred.
	 */
	private long addNote(String text, long space, int starred, long owner) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		values.put("annotation_starred", starred);
		if (owner != -1) { // a note of another member of the space
			values.put("owner_id", owner);
			values.put("owner", "ann");
		}
		values.put("created", System.currentTimeMillis());
		values.put("timestamp", System.currentTimeMillis());
		long id = ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, values));
		// The insert values carry no space, so the note joins its space through Note.addToSpaces
		// after it exists.
		Note.addToSpaces(app.getContentResolver(), id, new long[] { space });
		return id;
	}
}
