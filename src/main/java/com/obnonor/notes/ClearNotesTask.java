package com.obnonor.notes;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obnonor.notes.provider.WipeContract;
import com.obnonor.util.PreferenceUtils;

/** AsyncTask class to efficiently handle note and media deletion **/
class ClearNotesTask extends AsyncTask<String, Void, String> {
	final ClearNotes notes;
	
	ClearNotesTask(ClearNotes notes) {
		this.notes = notes;
	}
	
	/**
	 * Runs on a worker thread. Database rows go first, then the remembered user id and name;
	 * params are ignored and the result is always null.
	 */
	protected String clearNotes(String... params) {		
		// first clear all of the relevant data from the database...
		notes.getContentResolver().delete(WipeContract.WIPE_URI, null, null);
		
		// ...then preferences
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(notes).edit();
		prefEditor.remove("preferences_last_user_id");
		prefEditor.remove("preferences_last_username");
		PreferenceUtils.commitEditor(prefEditor);
		
		return null;
	}

	/** Hook into {@link AsyncTask} #doInBackground **/
	@Override
	protected String doInBackground(String... params) {
		return clearNotes(params);
	}

	/** Hook into {@link AsyncTask} #onPostExecute **/
	@Override
	protected void onPostExecute(String result) {
		onClearNotesFinished(result);
	}
	
	/** Update the UI on completion (runs on the UI thread) **/
	protected void onClearNotesFinished(String result) {
		// Message 1 makes ClearNotesHandler sign in if requested and then finish the activity.
		super.onPostExecute(result);

		// tell the handler that clearing has finished
		notes.handler.sendEmptyMessage(1);
	}
	
}
