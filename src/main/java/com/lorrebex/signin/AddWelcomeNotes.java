/*
 * Inserts a checklist note with four items, then a plain welcome note, through the content
 * resolver. It starts a NoteSyncTask for each of the two notes. Because this is an IntentService,
 * the work runs on its worker thread, one intent at a time.
 */
package com.lorrebex.signin;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.obnonor.notes.R;
import com.obnonor.notes.fragment.NoteSyncTask;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.LocationTracker;

/**
 * An {@link IntentService} that inserts the welcome checklist note and the welcome note.
 */
public class AddWelcomeNotes extends IntentService {
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AddWelcomeNotes() {
		super(AddWelcomeNotes.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ContentValues values = new ContentValues();
		values.put("text", getString(R.string.welcome_note_checklist_title));
		// parseId reads the new note's id from the returned URI. The checklist items below are
		// inserted under that id, so this insert must come first.
		long checklistId = ContentUris.parseId(getContentResolver().insert(NotesContract.NOTES_URI, values));
		new NoteSyncTask(this, checklistId, NoteSyncTask.syncMode).execute();
		// The same ContentValues object is reused for every insert. Each clear drops the previous
		// fields before the next text is put.
		values.clear();
		values.put("text", getString(R.string.welcome_note_checklist_item_1));
		Uri checklistUri = ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, checklistId);
		getContentResolver().insert(checklistUri, values);
		values.clear();
		values.put("text", getString(R.string.welcome_note_checklist_item_2));
		getContentResolver().insert(checklistUri, values);
		values.clear();
		values.put("text", getString(R.string.welcome_note_checklist_item_3));
		getContentResolver().insert(checklistUri, values);
		values.clear();
		values.put("text", getString(R.string.welcome_note_checklist_item_4));
		getContentResolver().insert(checklistUri, values);
		values.clear();
		values.put("text", getString(R.string.welcome_note));
		// Only the welcome note gets the last known location, added after the clear so the
		// checklist rows never carry it.
		LocationTracker.putLastKnownLocation(this, values);
		Uri welcomeNoteUri = getContentResolver().insert(NotesContract.NOTES_URI, values);
		new NoteSyncTask(this, ContentUris.parseId(welcomeNoteUri), NoteSyncTask.syncMode).execute();
	}
}
