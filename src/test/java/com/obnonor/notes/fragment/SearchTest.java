/*
 * Checks search over notes end to end. Three notes are inserted, two holding "milk" in different
 * letter case. The provider's suggestion URI for that term must return exactly those two,
 * identified by the intent data id column. An ACTION_SEARCH intent must then resolve to Search in
 * the manifest, and the Search activity started with it must list two notes.
 */
package com.obnonor.notes.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.obnonor.notes.R;
import com.obnonor.notes.Search;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Searching notes: the system asks the provider for suggestions of a typed term, and the
 * search screen started with the query lists only the notes holding it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void suggestionsAndResultsHoldOnlyMatchingNotes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long milk = addNote(app, "Buy milk and eggs");
		addNote(app, "Call the plumber");
		long milkshake = addNote(app, "Milkshake recipe");

		// as SearchManager builds the query from the searchable's authority
		Uri suggest = new Uri.Builder().scheme("content").authority("com.obnonor.notes.provider.NotePad")
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath("milk").build();
		try (Cursor c = app.getContentResolver().query(suggest, null, null, null, null)) {
			assertEquals(2, c.getCount());
			// Summing the ids is an order-free check that the two rows carry the milk notes' ids.
			long sum = 0;
			while (c.moveToNext()) {
				sum += c.getLong(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			}
			assertEquals(milk + milkshake, sum);
		}

		// setPackage limits resolution to this app, so another app's search activity cannot answer
		// the intent.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk").setPackage(app.getPackageName());
		assertEquals(Search.class.getName(),
				app.getPackageManager().resolveActivity(search, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Search activity = Robolectric.buildActivity(Search.class, search.setClass(app, Search.class)).setup().get();
		NoteList list = (NoteList) activity.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		// Up to 20 waits of 50 ms until the adapter exists and has rows, since the list fills
		// asynchronously.
		for (int i = 0; i < 20 && (list.noteAdapter == null || list.noteAdapter.getCount() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(2, list.noteAdapter.getCount());
	}

	private static long addNote(Application app, String text) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		values.put("created", System.currentTimeMillis());
		values.put("timestamp", System.currentTimeMillis());
		return ContentUris.parseId(app.getContentResolver().insert(NotesContract.NOTES_URI, values));
	}
}
