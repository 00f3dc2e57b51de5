/*
 * Exercises the notes content provider through the app's ContentResolver under Robolectric. Each
 * test writes rows through some provider URIs, reads them back through others, and asserts what
 * those queries return. Small helpers build ContentValues from alternating key/value arguments and
 * turn a cursor into a list of ids or tags. One test instead writes a raw SQLite file marked as
 * version 17 before it makes any provider call, so its first query has to open and upgrade that
 * file.
 */
package com.obnonor.notes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes provider's URIs as the jobs use them: a note's URI opens in the notes screen, a note's
 * hashtags are its tags, search suggestions point at their note, a space lists the notes mapped to
 * it, a synced note deleted on the device stays hidden until sync sends the deletion, and office
 * documents are kept apart from free media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProviderUrisTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * All reads and writes go through this resolver, so they reach the provider by URI authority,
	 * as app code would.
	 */
	private final ContentResolver resolver = app.getContentResolver();

	@Test
	public void noteUriOpensInTheNotesScreen() {
		Uri note = resolver.insert(NotesContract.NOTES_URI, values("text", "Buy milk"));
		assertEquals("vnd.android.cursor.dir/vnd.obnonor.note", resolver.getType(NotesContract.NOTES_URI));
		// The intent carries the item type the provider reports for the single note, so the lookup
		// matches the activity's intent filter on both data and type.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(note, resolver.getType(note));
		assertEquals("com.obnonor.notes.Notes",
				app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
	}

	@Test
	public void noteHashtagsAreItsTagsAndFollowItsText() {
		// Worked example: "#Milk" and "#milk" collapse to one lowercase tag, and sorting by the
		// tag column puts eggs first, giving [eggs, milk].
		Uri note = resolver.insert(NotesContract.NOTES_URI, values("text", "Buy #Milk and #eggs, #milk"));
		assertEquals(List.of("eggs", "milk"), tags(note));
		// The update has to remove milk from the tag rows, not only add tags that are new.
		resolver.update(note, values("text", "Only #eggs now"), null, null);
		assertEquals(List.of("eggs"), tags(note));
	}

	@Test
	public void searchSuggestionsPointAtMatchingNotes() {
		long milk = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Buy milk")));
		resolver.insert(NotesContract.NOTES_URI, values("text", "Call mom"));
		// The query segment is MILK in upper case while the note says milk, so the match must
		// ignore case; "Call mom" must give no row.
		try (Cursor c = resolver.query(Uri.parse("content://com.obnonor.notes.provider.NotePad/search_suggest_query/MILK"),
				null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(milk, c.getLong(c.getColumnIndexOrThrow("suggest_intent_data_id")));
		}
	}

	@Test
	public void spaceListsTheNotesMappedToIt() {
		long space = ContentUris.parseId(resolver.insert(StreamsContract.STREAMS_URI, values("stream_name", "Work")));
		long inSpace = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Agenda")));
		resolver.insert(NotesContract.NOTES_URI, values("text", "Elsewhere"));
		// This note_streams row is the only link between a note and the space; "Elsewhere" has
		// none, so only inSpace is listed.
		resolver.insert(NoteStreamsContract.NOTE_STREAMS_URI, values("note_id", inSpace, "stream_id", space));
		assertEquals(List.of(inSpace), ids(ContentUris.withAppendedId(NotesContract.NOTES_FOR_STREAM_URI, space)));
	}

	@Test
	public void syncedNoteDeletedHereIsHiddenUntilSyncSendsTheDeletion() {
		// Inserting through the silent URI with a nodeid makes this a synced note; the local note
		// has no nodeid.
		Uri synced = resolver.insert(NotesContract.NOTES_SILENT_URI, values("text", "From server", "nodeid", "n1"));
		Uri local = resolver.insert(NotesContract.NOTES_URI, values("text", "Never synced"));
		resolver.delete(synced, null, null);
		resolver.delete(local, null, null);
		assertEquals(List.of(), ids(NotesContract.ALL_NOTES_URI));
		// The show-deleted URI still returns the synced note, but not the never-synced one.
		try (Cursor c = resolver.query(NotesContract.NOTES_SHOW_DELETED_URI, new String[] { "_id", "api_pending_op" },
				null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(ContentUris.parseId(synced), c.getLong(0));
			assertEquals(2, c.getInt(1));
		}
	}

	@Test
	public void officeDocumentsAreApartFromFreeMedia() {
		long note = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Files")));
		// Media is added under a note by appending the note id to the add-media URI; the returned
		// URI ends in the media id.
		long photo = ContentUris.parseId(resolver.insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, note),
				values("media_mime_type", "image/jpeg")));
		long pdf = ContentUris.parseId(resolver.insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, note),
				values("media_mime_type", "application/pdf")));
		// The split follows the MIME type: the JPEG goes only to the free list and the PDF only to
		// the pro list.
		assertEquals(List.of(photo), ids(MediaContract.MEDIA_FREE_URI));
		assertEquals(List.of(pdf), ids(MediaContract.MEDIA_PRO_URI));
		// containsAll ignores order and any extra rows in the per-note list.
		assertTrue(ids(ContentUris.withAppendedId(MediaContract.MEDIA_FOR_NOTE_URI, note)).containsAll(List.of(photo, pdf)));
	}

	@Test
	public void checklistItemsKeepTheOrderTheyAreDraggedTo() {
		long note = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Packing")));
		Uri add = ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, note);
		long a = ContentUris.parseId(resolver.insert(add, values("text", "A", "position", 1L)));
		long b = ContentUris.parseId(resolver.insert(add, values("text", "B", "position", 2L)));
		long c = ContentUris.parseId(resolver.insert(add, values("text", "C", "position", 3L)));
		// Dragging C after A, with -1 for no item before, gives A, C, B. Then dragging B before A,
		// with nothing after, gives B, A, C.
		move(note, c, a, -1);
		assertEquals(List.of(a, c, b), checklist(note));
		move(note, b, -1, a);
		assertEquals(List.of(b, a, c), checklist(note));
	}

	@Test
	public void wipingAllDataLeavesNoActivitiesOfTheOldNotes() {
		long note = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Shared agenda")));
		resolver.insert(ActivitiesContract.ACTIVITIES_URI, values("type", "note", "action", "create", "read", 0L, "note_id", note));
		// The wipe must also remove the activity rows that point at the wiped note.
		resolver.delete(WipeContract.WIPE_URI, null, null);
		try (Cursor c = resolver.query(ActivitiesContract.ACTIVITIES_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void databaseUpgradedFromVersion17HasTheDefaultSpace() {
		// The file takes the provider's database name before any resolver call, so the first query
		// below opens this file.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("note_pad.db"), null);
		// Only notes and media tables exist here; a streams table and its default space must come
		// from the upgrade.
		old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, nodeid TEXT DEFAULT -1 NOT NULL, parent_id INTEGER DEFAULT -1 NOT NULL, text TEXT)");
		old.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, media_api_id TEXT)");
		old.execSQL("INSERT INTO notes (text) VALUES ('Buy milk')");
		old.setVersion(17);
		old.close();
		// The default space is expected to be the only stream, with id 1.
		assertEquals(List.of(1L), ids(StreamsContract.STREAMS_URI));
	}

	@Test
	public void checklistItemDraggedBetweenItemsOfEqualPositionKeepsItsPlace() {
		long note = ContentUris.parseId(resolver.insert(NotesContract.NOTES_URI, values("text", "Packing")));
		Uri add = ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, note);
		long a = ContentUris.parseId(resolver.insert(add, values("text", "A", "position", 5L)));
		long b = ContentUris.parseId(resolver.insert(add, values("text", "B", "position", 5L)));
		long c = ContentUris.parseId(resolver.insert(add, values("text", "C", "position", 5L)));
		// All three items share position 5, so the stored positions alone do not order them; the
		// move must still yield A, C, B.
		move(note, c, a, -1);
		assertEquals(List.of(a, c, b), checklist(note));
	}

	/**
	 * Sends a drag as one update to the swap-position URI: item goes after the item with id after
	 * and before the item with id before, with -1 meaning no neighbour on that side; the ids
	 * travel only in the values.
	 */
	private void move(long note, long item, long after, long before) {
		ContentValues v = values("_id", item, "parent_id", note, "position_after", after, "position_before", before);
		resolver.update(CheckItemsContract.CHECKITEMS_SWAP_POSITION_URI, v, null, null);
	}

	/**
	 * Sorted by the position column, so the list shows the order the provider stored after moves.
	 */
	private List<Long> checklist(long note) {
		List<Long> ids = new ArrayList<Long>();
		try (Cursor c = resolver.query(ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_FOR_NOTE_URI, note),
				null, null, null, "position")) {
			while (c.moveToNext()) {
				ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		}
		return ids;
	}

	private List<String> tags(Uri note) {
		List<String> tags = new ArrayList<String>();
		// Sorted by tag so tests can compare with a fixed list.
		try (Cursor c = resolver.query(ContentUris.withAppendedId(TagsContract.TAGS_FOR_NOTE_URI, ContentUris.parseId(note)),
				new String[] { "tag" }, null, null, "tag")) {
			while (c.moveToNext()) {
				tags.add(c.getString(0));
			}
		}
		return tags;
	}

	/**
	 * Returns the _id values in the provider's default order; a cursor without an _id column makes
	 * getColumnIndexOrThrow throw.
	 */
	private List<Long> ids(Uri uri) {
		List<Long> ids = new ArrayList<Long>();
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			while (c.moveToNext()) {
				ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		}
		return ids;
	}

	/**
	 * Arguments are key, value pairs. Any Number is stored as a long, and anything else is cast to
	 * String. An odd count throws ArrayIndexOutOfBoundsException, and another value type throws
	 * ClassCastException. Example: values("note_id", 3, "stream_id", 7L) stores two longs.
	 */
	static ContentValues values(Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Number) {
				v.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
			} else {
				v.put((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		return v;
	}
}
