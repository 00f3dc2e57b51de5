/*
 * Turns the tag row the user picked in TagShortcut's list into a launcher shortcut. The tag is
 * read from the activity's cursor and put into a Search intent, which is wrapped as the activity's
 * result before the activity finishes.
 */
package com.obnonor.notes;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The tag picked in TagShortcut: the launcher gets a shortcut that opens Search filtered to that
 * tag.
 */
class TagItemClickListener implements AdapterView.OnItemClickListener {
	final TagShortcut shortcut;

	TagItemClickListener(TagShortcut shortcut) {
		this.shortcut = shortcut;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = shortcut.cursor;
		// A missing cursor or a position past its rows ends the click with no result, and the
		// activity stays open.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		final String tag = cursor.getString(cursor.getColumnIndex("tag"));

		// The launcher fires this inner intent later, and its tag extra tells Search what to
		// filter by.
		final Intent inner = new Intent("com.lorrebex.intent.action.VIEW", null, shortcut, Search.class);
		inner.putExtra("com.lorrebex.shortcut.extra.TAG", tag);
		final Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, inner);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tag);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
			Intent.ShortcutIconResource.fromContext(shortcut, R.drawable.ic_shortcut_tag));
		shortcut.setResult(TagShortcut.RESULT_OK, shortcutIntent);
		EasyTracker.getTracker().sendEvent("TagShortcut", "Shortcut", "Created", 0L);
		shortcut.finish();
	}
}
