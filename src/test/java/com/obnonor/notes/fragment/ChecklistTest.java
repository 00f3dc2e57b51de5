package com.obnonor.notes.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorrebex.widget.CheckList;
import com.lorrebex.widget.CheckListItem;
import com.lorrebex.widget.TouchToEditText;
import com.obnonor.notes.Capture;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.StarDeleteTest;
import com.obnonor.notes.provider.CheckItemsContract;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Capturing a checklist: items typed on the checklist screen, one checked and one removed,
 * are saved as the note's check items in list order when the user taps done. In a saved note,
 * items are checked, dragged to another place and deleted through the provider's check item URIs.
 * In the open note, an item typed into the new item row after a tap on it is saved when the
 * checklist's share button ends the edit. Pressing the capture wheel's centre and dragging onto the
 * checklist slice starts the checklist capture.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {

	@Test
	public void capturedItemsAreSavedCheckedAndInOrder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.lorrebex.nova.Capture.action.CHECKLIST").setClass(app, Capture.class);
		Capture capture = Robolectric.buildActivity(Capture.class, intent).setup().get();
		ChecklistCapture fragment = (ChecklistCapture) capture.getSupportFragmentManager().findFragmentById(R.id.capture_fragment);

		type(fragment, 0, "Milk");
		type(fragment, 1, "Bread"); // the trailing new item becomes an item, a new one is added
		type(fragment, 2, "Eggs");
		assertEquals(4, fragment.checkItems.size());
		((CheckBox) item(fragment, 2).getView().findViewById(R.id.checkbox)).setChecked(true);
		item(fragment, 1).getView().findViewById(R.id.remove).performClick();

		Shadows.shadowOf(capture).clickMenuItem(R.id.menu_item_done);
		for (int i = 0; i < 20 && !capture.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(capture.isFinishing());
		try (Cursor c = app.getContentResolver().query(CheckItemsContract.CHECKITEMS_URI,
				new String[] { "text", "checked", "position" }, null, null, "position")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Milk", c.getString(0));
			assertEquals(0, c.getInt(1));
			long first = c.getLong(2);
			c.moveToNext();
			assertEquals("Eggs", c.getString(0));
			assertEquals(1, c.getInt(1));
			assertTrue(c.getLong(2) > first);
		}
	}

	@Test
	public void checklistSliceDraggedToFromTheWheelCentreStartsTheCapture() throws Exception {
		// animations left running by earlier tests' screens would hold back the wheel's opening
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		Notes notes = StarDeleteTest.open(StarDeleteTest.newNote("Shopping"));
		View centre = notes.findViewById(R.id.burstpad_center);
		int[] at = new int[2];
		centre.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				at[0] + centre.getWidth() / 2f, at[1] + centre.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the wheel opens
		View slice = notes.findViewById(R.id.slice_icon_checklist);
		slice.getLocationOnScreen(at);
		float x = at[0] + slice.getWidth() / 2f;
		float y = at[1] + slice.getHeight() / 2f;
		notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(notes).getNextStartedActivity();
		assertEquals("com.lorrebex.nova.Capture.action.CHECKLIST", started == null ? null : started.getAction());
	}

	@Test
	public void savedItemsAreCheckedMovedAndDeleted() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues note = new ContentValues();
		note.put("text", "Shopping");
		long noteId = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, note));
		long milk = addItem(resolver, noteId, "Milk", 1000);
		long bread = addItem(resolver, noteId, "Bread", 2000);
		long eggs = addItem(resolver, noteId, "Eggs", 3000);

		ContentValues checked = new ContentValues();
		checked.put("checked", true);
		resolver.update(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, bread), checked, null, null);
		// as CheckList does when Eggs is dropped at the top: nothing before it, Milk after it
		ContentValues move = new ContentValues();
		move.put("_id", eggs);
		move.put("parent_id", noteId);
		move.put("position_after", -1L);
		move.put("position_before", milk);
		resolver.update(CheckItemsContract.CHECKITEMS_SWAP_POSITION_URI, move, null, null);
		resolver.delete(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, milk), null, null);

		try (Cursor c = resolver.query(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, noteId),
				new String[] { "_id", "checked" }, null, null, "position")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(eggs, c.getLong(0));
			c.moveToNext();
			assertEquals(bread, c.getLong(0));
			assertEquals(1, c.getInt(1));
		}
	}

	@Test
	public void newItemTypedInTheOpenNoteIsSavedOnSharing() throws Exception {
		Uri note = StarDeleteTest.newNote("Shopping");
		long noteId = ContentUris.parseId(note);
		addItem(RuntimeEnvironment.getApplication().getContentResolver(), noteId, "Milk", 1000);
		Notes notes = StarDeleteTest.open(note);
		CheckList list = (CheckList) notes.findViewById(R.id.checkitem_container);
		for (int i = 0; i < 40 && list.getChildCount() < 3; i++) { // header, Milk, the new item row
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// a tap on the new item row's text starts editing it
		View row = list.getChildAt(list.getChildCount() - 1);
		TouchToEditText text = (TouchToEditText) row.findViewById(R.id.text);
		long t = SystemClock.uptimeMillis();
		float x = row.getLeft() + text.getLeft() + text.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text.isEditing());
		text.getEditText().setText("Bread");
		// sharing the checklist ends the edit first, and the item saves itself
		list.findViewById(R.id.share_checklist).performClick();
		assertFalse(text.isEditing());
		for (int i = 0; i < 40 && texts(noteId).size() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("Milk", "Bread"), texts(noteId));
	}

	/** The stored texts of the note's check items, in list order. */
	private static List<String> texts(long noteId) {
		List<String> texts = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContentUris.withAppendedId(
				CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, noteId), new String[] { "text" }, null, null, "position")) {
			while (c.moveToNext()) {
				texts.add(c.getString(0));
			}
		}
		return texts;
	}

	private static long addItem(ContentResolver resolver, long noteId, String text, long position) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		values.put("checked", false);
		values.put("position", position);
		return ContentUris.parseId(resolver.insert(ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, noteId), values));
	}

	private static CheckListItem item(ChecklistCapture fragment, int index) {
		return (CheckListItem) fragment.checkItems.get(index);
	}

	private static void type(ChecklistCapture fragment, int index, String text) {
		((EditText) item(fragment, index).getView().findViewById(R.id.text)).setText(text);
	}
}
