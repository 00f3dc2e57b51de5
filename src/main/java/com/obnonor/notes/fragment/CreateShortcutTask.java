/*
 * Puts a home screen shortcut for one note on the launcher, working in the background. It reads
 * the note's text and turns it into a title through NoteTextUtils. It then broadcasts the
 * launcher's install-shortcut intent with that title, a fixed icon and a view intent for the
 * note's URI. Nothing is sent if the context is null or the note row is missing.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.NoteTextUtils;

public class CreateShortcutTask extends AsyncTask<Long, Void, Void> {
	
	private Context context;

	public CreateShortcutTask(Context context) {
		this.context = context;
	}
	
	protected Void doInBackground(Long... noteIds) {
		long noteId = noteIds[0];
		if (context != null) {
			Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
					new String[] { "text" },
					null,
					null,
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					int textIndex = c.getColumnIndex("text");
					String text = c.getString(textIndex);
					text = NoteTextUtils.getNoteTitle(context, text);

					//create the shortcut
					Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId));
					// NEW_TASK is needed because the launcher starts this intent from outside the
					// app's activities; CLEAR_TOP removes activities above an existing instance of
					// the target.
					shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, text);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_shortcut_pinned_note));
					context.sendBroadcast(intent);

				}
				c.close();
			}
		}
		return null;
	}
}
