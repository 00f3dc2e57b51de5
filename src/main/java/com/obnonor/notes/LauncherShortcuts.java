/*
 * Answers a launcher's request to create a shortcut, then always finishes at once. For
 * ACTION_CREATE_SHORTCUT it returns RESULT_OK with a shortcut named and iconed from resources. The
 * shortcut fires the ADD action and carries fixed text under EXTRA_KEY. For any other action it
 * finishes without setting a result.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class LauncherShortcuts extends Activity {
	public static final String EXTRA_KEY = "com.obnonor.notes.LauncherShortcuts";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
		}
		finish();
	}

	private void setupShortcut() {
		Intent inner = new Intent("com.lorrebex.intent.action.ADD");
		// CLEAR_TOP makes launching the shortcut clear any activities above an existing instance
		// of the target.
		inner.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		inner.putExtra(EXTRA_KEY, "Shortcut created by Catch Notes");
		Intent shortcutIntent = new Intent();
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, inner);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_name_new_note));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.new_note_shortcut);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		setResult(RESULT_OK, shortcutIntent);
	}
}
