package com.obnonor.notes;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.obnonor.notes.preferences.NotePreferencesActivity;
import com.obnonor.notes.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings: the settings action opens the preferences screen; a sort order picked there
 * is stored under the key the provider reads, so the note list comes back in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void sortOrderPickedInSettingsOrdersTheNotes() {
		Application app = RuntimeEnvironment.getApplication();
		Intent settings = new Intent("com.obnonor.notes.NotePreferences.SETTINGS");
		String handler = app.getPackageManager().resolveActivity(settings, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		assertEquals(NotePreferencesActivity.class.getName(), handler);
		PreferenceActivity screen = Robolectric.buildActivity(NotePreferencesActivity.class,
				settings.setClassName(app, handler)).setup().get();

		// the user picks "A to Z" under sort order; its dialog hands the choice on as this does
		ListPreference sort = (ListPreference) screen.findPreference(app.getString(R.string.pref_key_sort_order));
		if (sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "noteprefs_sort_order_alpha_asc")) {
			sort.setValue("noteprefs_sort_order_alpha_asc");
		}
		assertEquals("A to Z", sort.getSummary());
		screen.finish();

		for (String text : new String[] { "banana", "Apple", "cherry" }) {
			ContentValues values1 = new ContentValues();
			values1.put("text", text);
			app.getContentResolver().insert(NotesContract.NOTES_URI, values1);
		}
		StringBuilder order = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(NotesContract.ALL_NOTES_URI, new String[] { "text" }, null, null, null)) {
			while (c.moveToNext()) {
				order.append(c.getString(0)).append(' ');
			}
		}
		assertEquals("Apple banana cherry ", order.toString());
	}
}
